@file:JvmName("UpdatesKt")

package com.obbetia.filamama.backup

/**
 * Whether a build can become an update of this application at all - everything
 * checkable about it before considering its signature: the same package, a
 * newer version, and a minimum Android version this device meets.
 */
internal fun fitsAsUpdate(
    packageName: String,
    versionCode: Long,
    minSdk: Int,
    ours: String,
    installed: Long,
    sdk: Int
): Boolean = packageName == ours && versionCode > installed && minSdk <= sdk

/**
 * What to make of a download: refused when it is not worth offering, offered
 * once [placed] has put it in place, and retried when it could not be.
 */
internal fun afterFetch(newer: Boolean, placed: () -> Boolean): Fetched = when {
    // placed runs only for a newer build, so a refused download is never moved into place.
    !newer -> Fetched.REFUSED
    placed() -> Fetched.OFFERED
    else -> Fetched.RETRIED
}
