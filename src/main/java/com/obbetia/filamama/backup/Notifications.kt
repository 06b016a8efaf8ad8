/*
 * Builds and posts the single progress notification for a backup run, on one low-importance
 * channel under one fixed id, so each post replaces the last one and clear removes it. foreground
 * wraps that notification for a data-sync foreground service. update posts it only when the
 * notification permission is granted, and keeps it ongoing only for a foreground job. fraction and
 * describe turn a Progress into the bar position and the status text. The channel has to exist
 * before anything is posted, since every notification built here names it.
 */
package com.obbetia.filamama.backup

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.text.format.Formatter

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo

import com.obbetia.filamama.dmsp.Phase
import com.obbetia.filamama.dmsp.Progress

import java.text.NumberFormat

/** The progress notification of a running backup. */
object Notifications {

    /**
     * Channel id shared by createChannel and build; both must use the same value or posts go to a
     * channel that was never created.
     */
    private const val CHANNEL = "backup"
    /**
     * foreground, update and clear all address this one id, so there is never more than one backup
     * notification.
     */
    private const val PROGRESS_ID = 1

    /** How long a dismissible progress notification stays before it times out. */
    private const val STALE_MS = 5 * 60_000L
    /**
     * The bar runs from 0 to 1000, so a fraction of 0.4567 is drawn at 456 because toInt
     * truncates.
     */
    private const val PROGRESS_MAX = 1000

    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL,
            context.getString(R.string.channel_backup),
            NotificationManager.IMPORTANCE_LOW,
        )
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    /** The notification a promoted expedited job runs under. */
    fun foreground(context: Context, progress: Progress?): ForegroundInfo =
        ForegroundInfo(PROGRESS_ID, build(context, progress), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

    fun clear(context: Context) {
        NotificationManagerCompat.from(context).cancel(PROGRESS_ID)
    }

    /**
     * Returns without posting when POST_NOTIFICATIONS is not granted. A job that is not in the
     * foreground gets a dismissible notification that times out.
     */
    fun update(context: Context, progress: Progress, foreground: Boolean) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val notification = build(context, progress, ongoing = foreground)
        NotificationManagerCompat.from(context).notify(PROGRESS_ID, notification)
    }

    /**
     * ongoing defaults to true, which foreground relies on. A null progress shows the starting
     * text with an indeterminate bar.
     */
    private fun build(context: Context, progress: Progress?, ongoing: Boolean = true): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_title))
            .setContentText(progress?.let { describe(context, it) } ?: context.getString(R.string.status_starting))
            // Indeterminate until there is a total to measure against.
            .setProgress(PROGRESS_MAX, progress?.let { (fraction(it) * PROGRESS_MAX).toInt() } ?: 0, progress == null || progress.total == 0)
            .setOngoing(ongoing)
        // A dismissible notification removes itself once it has gone stale.
        if (!ongoing) {
            // STALE_MS is five minutes.
            builder.setTimeoutAfter(STALE_MS)
        }
        return builder
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .addAction(
                R.drawable.ic_circle_pause,
                context.getString(R.string.notification_stop),
                PendingIntent.getBroadcast(
                    context, 0,
                    Intent(context, StopReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
    }

    /**
     * How much of the run is behind it, between 0 and 1.
     *
     * Counted in bytes while backing up with a known byte total, otherwise in files.
     */
    fun fraction(progress: Progress): Float {
        // With BACKING_UP, 50 of 200 bytes gives 0.25. In CHECKING, 3 of 12 files also gives 0.25
        // whatever the byte counts are. A total of 0 gives 0 instead of dividing by zero.
        val value = when {
            progress.phase == Phase.BACKING_UP && progress.bytesTotal > 0 ->
                progress.bytesSent.toFloat() / progress.bytesTotal
            progress.total <= 0 -> 0f
            else -> progress.done.toFloat() / progress.total
        }
        // Keeps the bar in range even if more was sent or done than the totals say.
        return value.coerceIn(0f, 1f)
    }

    /** The status line: files done of total, and bytes sent of total when known. */
    fun describe(context: Context, progress: Progress): String {
        // Formats the counts with the default locale's digit grouping.
        val format = NumberFormat.getIntegerInstance()
        val done = format.format(progress.done)
        val total = format.format(progress.total)
        return when {
            // CHECKING wins over byte totals. Byte sizes appear only once a byte total is known.
            progress.phase == Phase.CHECKING -> context.getString(R.string.status_checking, done, total)
            progress.bytesTotal > 0 -> context.getString(
                R.string.status_sending,
                done,
                total,
                Formatter.formatShortFileSize(context, progress.bytesSent),
                Formatter.formatShortFileSize(context, progress.bytesTotal),
            )
            else -> context.getString(R.string.status_sending_counted, done, total)
        }
    }
}
