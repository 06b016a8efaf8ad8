package com.obbetia.filamama.backup

/**
 * Run from the update prompt: hands the downloaded update to the installer.
 */
internal class InstallUpdate(private val model: AppViewModel) {
    suspend fun execute() {
        // Returns no result; the outcome is left to Updates.install.
        Updates.install(model.app)
    }
}
