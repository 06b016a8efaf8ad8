package com.obbetia.filamama.backup

import android.app.Application
import android.content.Context

import com.obbetia.filamama.dmsp.FileStateStore
import com.obbetia.filamama.dmsp.Progress

import java.io.File

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableStateFlow

internal class FilamamaBackupApp : Application() {

    /**
     * Lazy's default lock means the start thread and main thread share one instance of each store.
     */
    val client by lazy { FileStateStore(File(filesDir, "client.json")) }
    val local by lazy { localStore(File(filesDir, "local.json")) }
    val sent by lazy { recordStore(File(filesDir, "sent.json")) }
    val presentation by lazy { ThisApp.presentation(this) }

    // -- Live through the process ----------------------------------------------
    /** The running pass, for the screen to watch. Kept in memory only. */
    val progress = MutableStateFlow<Progress?>(null)

    /** A problem with the last update check, if any. Kept in memory only. */
    val updateProblem = MutableStateFlow<String?>(null)

    /**
     * One per process, reached by every component through the application.
     */
    val installs = InstallHandover()

    override fun onCreate() {
        super.onCreate()
        // Channels come first, because Android 8 and later drops notifications posted to a channel
        // that does not exist.
        Notifications.createChannel(this)
        Attention.createChannel(this)
        Updates.createChannel(this)

        // The start-up work runs off the main thread.
        thread(name = "filamama-start") {
            Updates.settle(this)

            // Scheduling only makes sense once a device is known.
            if (client.read().device != null) BackupScheduler.schedule(this, local.state.value.settings)
        }
    }
}

/**
 * Throws ClassCastException if the application object is not a FilamamaBackupApp.
 */
internal val Context.app get() = applicationContext as FilamamaBackupApp
