/*
 * Robolectric tests of the app's entry points: Application start (two channels, a device uuid, one
 * periodic unique work), MainActivity's launch, LivePollService's single polling loop, and the
 * results that LiveFeedWorker returns.
 */
package com.rennenor.live

import android.app.Application
import android.app.Notification
import android.webkit.WebView

import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder

import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
  @Test fun appStartEnqueuesFeedWork() {
    // These are the two channels from Notifier.ensureChannels, created when the Application
    // starts.
    assertEquals(2, notes.notificationChannels.size)
    assertTrue(SecureStore.deviceUuid().isNotBlank())
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("lsa_live_feed").get().single()
    // 15 minutes is the shortest period WorkManager allows for periodic work.
    assertEquals(15 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
    // WorkManager tags each request with its worker's class name.
    assertTrue(LiveFeedWorker::class.java.name in work.tags)
  }

  @Test fun launchStartsPollingAndShowsWebUrl() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // This is the intent that MainActivity passed to startForegroundService.
    assertEquals(LivePollService::class.java.name, shadowOf(app as Application).nextStartedService.component!!.className)
    assertEquals(SecureStore.webUrl(), shadowOf(shadowOf(activity).contentView as WebView).lastLoadedUrl)
  }

  @Test fun pollServiceKeepsOneLoopInForeground() {
    ApiStub.serve(ApiStub.sample)
    val controller = Robolectric.buildService(LivePollService::class.java).create().startCommand(0, 1)
    val service = controller.get()
    // Before any poll result arrives, the foreground notification shows the notif_polling string.
    val polling = shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT)
    assertEquals(app.getString(R.string.notif_polling), polling.toString())
    // The loop's Job is read by reflection. A second startCommand must leave the same Job in
    // place, so a repeated start launches no second loop.
    val loop = LivePollService::class.java.getDeclaredField("job").apply { isAccessible = true }
    val job = loop.get(service) as Job
    controller.startCommand(0, 2)
    assertSame(job, loop.get(service))
    // The loop's first poll puts up the scoreboard; then destroy ends the loop and the notification.
    val end = System.currentTimeMillis() + 10_000
    // The loop polls off the test thread, so the test waits up to 10 seconds for the scoreboard
    // title.
    while (extra(1, Notification.EXTRA_TITLE) != "🇮🇳 India v 🇦🇺 Australia" && System.currentTimeMillis() < end) Thread.sleep(50)
    assertEquals("🇮🇳 India v 🇦🇺 Australia", extra(1, Notification.EXTRA_TITLE))
    controller.destroy()
    assertTrue(job.isCancelled)
    assertNull(notes.getNotification(1))
  }

  @Test fun workerSucceedsAfterPollAndRetriesOnThrow() {
    val worker = TestListenableWorkerBuilder.from(app, LiveFeedWorker::class.java).build()
    ApiStub.serve(ApiStub.sample)
    // doWork returns success after a poll that works and retry when the poll throws.
    assertEquals(Result.success(), runBlocking { worker.doWork() })
    assertEquals("🇮🇳 India v 🇦🇺 Australia", extra(1, Notification.EXTRA_TITLE))
    // Pins that are not objects make the poll throw.
    ApiStub.serve("""{"ok":true,"pins":[1]}""")
    assertEquals(Result.retry(), runBlocking { worker.doWork() })
  }
}
