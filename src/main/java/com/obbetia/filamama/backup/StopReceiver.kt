package com.obbetia.filamama.backup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

class StopReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Without goAsync, the receiver could be ended before the thread finishes.
    val pending = goAsync()
    // Work off the main thread; the broadcast stays alive until finish().
    thread {
      try {
        // Nothing is running, so only the notification is left to clear.
        if (BackupScheduler.stateNow(context) == RunState.IDLE) Notifications.clear(context)
        else BackupScheduler.stop(context)
      } finally {
        // In finally, so the broadcast is released even when stop or clear throws.
        pending.finish()
      }
    }
  }
}
