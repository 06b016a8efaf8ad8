package com.obbetia.filamama.backup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** The runtime permissions and system settings the app asks for and checks. */
object Permissions {

    /** Everything the app can ask for, by whichever name this Android gives it. */
    fun toRequest(): Array<String> =
        when {
            // From 34 the user may grant only picked photos. READ_MEDIA_VISUAL_USER_SELECTED is
            // requested alongside the full permissions so that choice is offered.
            Build.VERSION.SDK_INT >= 34 -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            // At 33 media reading is split into image, video and audio permissions, and
            // notifications need POST_NOTIFICATIONS.
            Build.VERSION.SDK_INT >= 33 -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            else -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
        }

    /** The permission that covers audio on this Android version. */
    fun audio(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Whether recordings can be read at all. Before 33 the storage permission covers it; at 33 and
     * up it is a permission of its own.
     */
    fun canReadAudio(context: Context): Boolean = granted(context, audio())

    /** Whether images, videos and their locations can all be read. */
    fun canReadMedia(context: Context): Boolean {
        // At 33 and up, images and videos each need their own permission. Below 33 the storage
        // permission covers both.
        val required = if (Build.VERSION.SDK_INT >= 33)
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Location is always required as well. Without ACCESS_MEDIA_LOCATION this returns false,
        // even with full media access.
        return (required + Manifest.permission.ACCESS_MEDIA_LOCATION).all { granted(context, it) }
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Limited photo access: only what the user picked is visible. */
    fun onlyPicked(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 34 &&
            granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) &&
            !granted(context, Manifest.permission.READ_MEDIA_IMAGES)

    /**
     * Whether the OS will show our notifications at all. On versions before 13 there is no
     * permission, only this switch.
     */
    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** This app's notification settings. */
    fun notificationSettings(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    /** This app's details page in the system settings. */
    fun appSettings(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    /** Whether this app is exempt from battery optimizations. */
    fun runsInBackground(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)

    /** The system dialog that asks for that exemption. */
    fun backgroundRequest(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
}
