package com.obbetia.filamama.backup

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obbetia.filamama.dmsp.AppFetch
import com.obbetia.filamama.dmsp.Connection
import com.obbetia.filamama.dmsp.StateWriteException
import com.obbetia.filamama.dmsp.fetchApp
import java.io.File
import java.time.Duration
import java.util.concurrent.CancellationException

/**
 * Finds out whether the storage hosts a newer copy of this application, and offers it.
 *
 * The storage cannot say which version is newer: the comparison between what is
 * installed and what it brings happens here.
 */
object Updates {

    /** The channel used to announce an update. Of low importance: it announces nothing
     * that may not wait. */
    const val CHANNEL = "updates"

    /**
     * Creates the notification channel used to announce an update.
     */
    fun createChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.channel_updates),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    /**
     * How much time there must be between two checks: slightly less than a day.
     */
    val EVERY = Duration.ofHours(20)

    /**
     * The id of the notification announcing an update.
     */
    private const val ID = 3

    /** The name under which this Filamama writes into the log. */
    private const val TAG = "FilamamaUpdates"

    /**
     * Tells whether an update should be asked about: never on a metered connection (or
     * when that cannot be told), and otherwise once [EVERY] has passed since the last check.
     */
    fun due(context: Context, local: LocalState, now: Long): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // With no ConnectivityManager the connection counts as metered, so no check is made.
        val metered = cm?.isActiveNetworkMetered ?: true
        return due(local.updateCheckedAt, now, metered)
    }

    /**
     * The testable decision.
     *
     * A clock that has stepped backwards counts as a check to be done.
     */
    internal fun due(checkedAt: Long?, now: Long, metered: Boolean): Boolean {
        if (metered) return false
        if (checkedAt == null) return true
        // EVERY is 72,000,000 ms: checked at 1,000,000 and now 73,000,000 gives exactly
        // 72,000,000, which is due.
        if (now - checkedAt >= EVERY.toMillis()) return true
        // Reached only when the gap is under EVERY, including any negative gap from a clock set
        // back.
        if (now < checkedAt) return true
        return false
    }

    /**
     * Asks the storage whether it hosts a newer copy of this application, and offers it
     * if so.
     */
    suspend fun check(context: Context, connection: Connection) {
        val app = context.app
        try {
            // Taken before asking, not after: a check that fails counts as well.
            app.local.update { it.copy(updateCheckedAt = System.currentTimeMillis()) }
            val dir = folder(context).apply { mkdirs() }
            val apk = File(dir, "fetched.apk")
            // The etag last recorded goes with the request; it is null until a download has been
            // kept or refused.
            val fetch = connection.fetchApp(app.local.state.value.updateEtag, apk)
            when (fetch) {
                // Nothing new since the last check.
                AppFetch.Unchanged -> Unit

                // The storage now hosts nothing at all.
                AppFetch.None -> {
                    withdraw(context)
                    // Cleared together with the offer, so no etag stays recorded once the storage
                    // hosts nothing.
                    app.local.update { it.copy(updateEtag = null) }
                }

                is AppFetch.Fetched -> {
                    val update = inspect(context, apk)
                    // Put in place only when it is worth offering.
                    val outcome = afterFetch(update != null) {
                        // Both files sit in the same folder; a false result leads to RETRIED.
                        apk.renameTo(slot(context))
                    }
                    when (outcome) {
                        Fetched.OFFERED -> app.local.update {
                            // The etag is recorded only once the file sits in the slot, together
                            // with the offer it backs.
                            it.copy(update = update, updateEtag = fetch.etag)
                        }

                        // Not worth offering: dropped, with its etag kept.
                        Fetched.REFUSED -> {
                            apk.delete()
                            withdraw(context)
                            app.local.update { it.copy(updateEtag = fetch.etag) }
                        }

                        // Not recorded: downloaded again at the next check.
                        Fetched.RETRIED -> {
                            // Neither etag nor offer changes, so an earlier offer still stands.
                            apk.delete()
                            Log.w(
                                TAG,
                                "The update could not be put in place: downloaded again " +
                                    "at the next check"
                            )
                        }
                    }
                }
            }
            // Also runs after Unchanged, so a stored offer not yet brought up gets its
            // notification.
            tell(context)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine ends it instead of being logged as a failed
            // check.
            throw e
        } catch (e: Exception) {
            // Only logged: a check that failed is not announced.
            Log.w(TAG, "Filamama was not asked for an update: ${e.javaClass.simpleName} ${e.message ?: ""}")
        }
    }

    /**
     * Lets go of an update that is installed already, or whose file is gone.
     */
    fun settle(context: Context) {
        val app = context.app
        val update = app.local.state.value.update ?: return
        val installed = installed(context).longVersionCode
        // Kept only while newer than what runs and still on disk: offered 42 with 42 installed is
        // let go.
        if (update.versionCode > installed && slot(context).isFile) return
        // Persisted before anything is touched.
        try {
            app.local.update { it.copy(update = null) }
        } catch (e: StateWriteException) {
            // Nothing has been let go of.
            Log.w(TAG, "The installed update was not let go of: ${e.message ?: ""}")
            // The file and the notification stay, matching the offer that is still recorded.
            return
        }
        slot(context).delete()
        NotificationManagerCompat.from(context).cancel(ID)
    }

    /**
     * Lets go of the update on offer, if there is one.
     */
    private fun withdraw(context: Context) {
        val app = context.app
        // Nothing is deleted or cancelled when no offer is recorded.
        if (app.local.state.value.update == null) return
        app.local.update { it.copy(update = null) }
        slot(context).delete()
        NotificationManagerCompat.from(context).cancel(ID)
    }

    /**
     * Whether Filamama may hand out an update: Android asks for an explicit permission
     * to request package installs.
     */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** The screen on which the permission is granted, with Filamama named on it. */
    fun allowRequest(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )

    /**
     * Gives the waiting update to Android's installer.
     */
    fun install(context: Context) {
        val archive = slot(context)
        if (!archive.isFile) error("No update is waiting")
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Imposed, not suggested: this installs Filamama, and on no account another
        // application than the one that asks.
        params.setAppPackageName(context.packageName)
        // Created outside the try: if creating fails, there is no session to abandon.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                archive.inputStream().use { input ->
                    session.openWrite("filamama-backup.apk", 0, archive.length()).use { out ->
                        input.copyTo(out)
                        // Flushed to disk before the session is committed.
                        session.fsync(out)
                    }
                }
                // Broadcast rather than callback: the result must arrive even if the
                // activity is no longer there.
                val status = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, InstallReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_MUTABLE
                )
                session.commit(status.intentSender)
            }
        } catch (e: Exception) {
            // Any failure, commit included, abandons the session before rethrowing.
            installer.abandonSession(sessionId)
            throw e
        }
    }

    /**
     * Brings up the waiting update, once per build.
     */
    private fun tell(context: Context) {
        val app = context.app
        val update = app.local.state.value.update ?: return
        // Once marked, a build counts as brought up even when the missing permission below means
        // nothing is posted.
        if (app.local.state.value.updateNotified == update.versionCode) return
        // Marked before posting: a build is brought up only once.
        app.local.update { it.copy(updateNotified = update.versionCode) }

        // Without the permission, nothing is posted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val text = context.getString(R.string.update_body, label(update))
        // SINGLE_TOP reuses the activity when it is already on top.
        val opening = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.update_title))
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    ID,
                    opening,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        // The same ID replaces an earlier announcement, and is what settle and withdraw cancel.
        NotificationManagerCompat.from(context).notify(ID, notification)
    }

    /** What the update is called: the name, and its build. */
    fun label(update: AvailableUpdate): String = "${update.versionName} (${update.versionCode})"

    /**
     * Reads what is inside a downloaded file, and keeps it only if it is worth offering.
     *
     * Worth offering means: from the same package as the one that is installed, in a
     * more recent build that runs on this device - and signed with the keys of this copy.
     */
    private fun inspect(context: Context, file: File): AvailableUpdate? {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val parsed =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageArchiveInfo(
                    file.path,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
            } else {
                pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            }
        // A file Android cannot read is not offered: check then deletes it and keeps its etag.
        parsed ?: return null
        val installed = installed(
            context,
            PackageManager.GET_SIGNING_CERTIFICATES
        )

        // A build that does not run here is not an update.
        val minSdk = parsed.applicationInfo?.minSdkVersion ?: 0
        // With no applicationInfo, minSdk counts as 0 and never blocks the build.
        val matches = fitsAsUpdate(
            packageName = parsed.packageName,
            versionCode = parsed.longVersionCode,
            minSdk = minSdk,
            ours = context.packageName,
            installed = installed.longVersionCode,
            sdk = Build.VERSION.SDK_INT
        )
        if (!matches) {
            // Only the Android version gets logged; a wrong package or older build is dropped
            // silently.
            if (minSdk > Build.VERSION.SDK_INT) {
                Log.i(TAG, "Filamama hands out a build for Android API $minSdk and up: not offered")
            }
            return null
        }

        // An empty set is refused outright, since containsAll on it would let any signer pass.
        val installedKeys = installed.signingInfo?.apkContentsSigners?.toSet() ?: emptySet()
        // Every current key of this copy must be among the download's signers; any extra key the
        // download carries does not matter.
        if (installedKeys.isEmpty() || !signers(parsed).containsAll(installedKeys)) {
            Log.i(TAG, "Filamama hands out a build signed with another key: not offered")
            return null
        }
        // A blank or missing name falls back to the build, so 42 shows as "42 (42)".
        return AvailableUpdate(
            versionName = parsed.versionName?.takeIf { it.isNotBlank() }
                ?: parsed.longVersionCode.toString(),
            versionCode = parsed.longVersionCode
        )
    }

    /** The signatures a package was signed with. */
    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<Signature> {
        val signing = info.signingInfo ?: return emptySet()
        val list =
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        return list?.toSet() ?: emptySet()
    }

    /**
     * With the default flags, only version details are read, as settle needs.
     */
    @Suppress("DEPRECATION")
    private fun installed(context: Context, flags: Int = 0): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        } else {
            context.packageManager.getPackageInfo(context.packageName, flags)
        }

    private fun folder(context: Context) = File(context.filesDir, "updates")
    /**
     * The download lands beside it as fetched.apk and is renamed into this slot.
     */
    private fun slot(context: Context) = File(folder(context), "filamama-backup.apk")
}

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
