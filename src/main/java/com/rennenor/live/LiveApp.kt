package com.rennenor.live

import android.app.Application

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class LiveApp : Application() {
  override fun onCreate() {
    super.onCreate()
    Notifier.ensureChannels(this)
    SecureStore.init(this)

    // WorkManager won't run periodic work more often than every 15 minutes; UPDATE keeps one
    // schedule under this name across app starts.
    val work = PeriodicWorkRequestBuilder<LiveFeedWorker>(15, TimeUnit.MINUTES).build()
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
      "lsa_live_feed",
      ExistingPeriodicWorkPolicy.UPDATE,
      work
    )
  }
}
