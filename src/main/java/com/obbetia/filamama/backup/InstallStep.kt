package com.obbetia.filamama.backup

/**
 * Where the one app update install in flight is.
 */
enum class InstallStep {
    /**
     * No update install is in flight.
     */
    IDLE,

    /** Writing to the [android.content.pm.PackageInstaller] session. */
    WRITING,

    /** Write is done, [android.content.pm.PackageInstaller] is asking the user to confirm. */
    CONFIRMING,
}
