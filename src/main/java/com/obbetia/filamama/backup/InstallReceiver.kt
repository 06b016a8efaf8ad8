/*
 * Handles the status broadcast from a PackageInstaller session. When the user must approve, it
 * opens the system confirmation screen. Otherwise it records the result in updateProblem and calls
 * installs.ended().
 */
package com.obbetia.filamama.backup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.core.content.IntentCompat

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it falls to the else branch and is
        // reported as a failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                if (confirm == null) {
                    context.app.installs.ended()
                    return
                }
                // NEW_TASK is needed because a receiver's context is not an activity. On this path
                // installs.ended() is not called.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // A user abort is treated like success, so no problem is shown.
            PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {
                context.app.updateProblem.value = null
                context.app.installs.ended()
            }
            else -> {
                // A missing or blank message falls back to the generic update_failed_unknown
                // string.
                context.app.updateProblem.value = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?.takeIf { it.isNotBlank() }
                    ?: context.getString(R.string.update_failed_unknown)
                context.app.installs.ended()
            }
        }
    }
}
