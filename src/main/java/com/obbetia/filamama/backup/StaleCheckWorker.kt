/*
 * WorkManager job that calls Attention.checkStale with the application context and reports success
 * once that call returns.
 */
package com.obbetia.filamama.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class StaleCheckWorker(context: Context, parameters: WorkerParameters) :
  CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    Attention.checkStale(applicationContext)
    return Result.success()
  }
}
