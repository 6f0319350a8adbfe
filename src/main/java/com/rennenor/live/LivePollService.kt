/*
 * Foreground service that keeps one coroutine looping LiveFeedSync polls, sleeping for
 * SecureStore's poll interval between cycles. onStartCommand enters the foreground first, and
 * later starts reuse the running loop. onDestroy cancels the loop and removes the notification.
 */
package com.rennenor.live

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.ServiceCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LivePollService : Service() {
  /**
   * The SupervisorJob keeps a failing child from cancelling the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var job: Job? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    SecureStore.init(this)
    Notifier.ensureChannels(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Notifier.ensureChannels(this)
    startForeground(
      Notifier.SERVICE_ID,
      Notifier.serviceNotification(
        this,
        getString(R.string.app_name),
        getString(R.string.notif_polling)
      )
    )
    // A loop is launched only when none is active, so repeated starts never stack parallel
    // pollers.
    if (job?.isActive != true) {
      job = scope.launch {
        while (true) {
          // runCatching keeps one failed cycle from ending the loop. Because it also swallows
          // cancellation, the isActive check is what stops the loop.
          runCatching { LiveFeedSync.pollAndNotify(this@LivePollService) }
          if (!isActive) break
          // The interval is reread every cycle, so a value from bootstrap applies from the next
          // wait; 30 gives 30000 ms.
          delay(SecureStore.pollSeconds() * 1000L)
        }
      }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    job?.cancel()
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }
}
