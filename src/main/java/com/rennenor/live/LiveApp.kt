/*
 * At process start this sets up the notification channels and the store, then schedules
 * LiveFeedWorker every 15 minutes under one unique name. UPDATE keeps a single periodic job,
 * changing its spec on later launches rather than adding duplicates.
 */
package com.rennenor.live

import android.app.Application

import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

// As a Configuration.Provider WorkManager initialises on demand, with no startup provider needed.
class LiveApp : Application(), Configuration.Provider {
  override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    Notifier.ensureChannels(this)
    SecureStore.init(this)

    val work = PeriodicWorkRequestBuilder<LiveFeedWorker>(15, TimeUnit.MINUTES).build()
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
      "lsa_live_feed",
      ExistingPeriodicWorkPolicy.UPDATE,
      work
    )
  }
}
