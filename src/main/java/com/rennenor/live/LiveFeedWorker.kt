/*
 * WorkManager entry point that runs one LiveFeedSync cycle on the IO dispatcher and asks for a
 * retry with backoff when the cycle throws.
 */
package com.rennenor.live

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveFeedWorker(
  ctx: Context,
  params: WorkerParameters
) : CoroutineWorker(ctx, params) {

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    try {
      LiveFeedSync.pollAndNotify(applicationContext)
      Result.success()
    } catch (_: Exception) {
      Result.retry()
    }
  }
}
