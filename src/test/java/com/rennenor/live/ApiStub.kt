package com.rennenor.live

import android.app.NotificationManager
import android.content.Context
import android.os.Looper

import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.io.File

import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.LiveApiServer

// The stubs/ API replacement, once per JVM over a data file the tests write. SecureStore keeps the
// base of its first init for the whole JVM, so lsa.api_base is set before any Application starts;
// its trailing "/" is one that SecureStore must trim.
object ApiStub {
  val sample = File("stubs/live-api.json").readText()
  val data: File = File.createTempFile("live-api", ".json").apply {
    deleteOnExit()
    writeText(sample)
  }
  val server: LiveApiServer by lazy {
    LiveApiServer(data).start().also { System.setProperty("lsa.api_base", it.url + "/") }
  }

  fun serve(json: String) = data.writeText(json)
}

abstract class AppTest {
  val app: Context get() = RuntimeEnvironment.getApplication()
  val notes get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  fun extra(id: Int, key: String) = notes.getNotification(id)?.extras?.getCharSequence(key)?.toString()

  // WorkManager outlives the app of one test, and the first LiveApp start in a JVM runs its periodic
  // poll at once, on the main looper: let that run end so that no background poll races a test.
  @Before fun settleWork() {
    val wm = WorkManager.getInstance(app)
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end &&
      wm.getWorkInfosForUniqueWork("lsa_live_feed").get().any { it.state == WorkInfo.State.RUNNING }
    ) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(50)
    }
  }

  companion object {
    // Robolectric runs @BeforeClass before it creates the test's Application.
    @JvmStatic @BeforeClass fun startApi() {
      ApiStub.server
    }
  }
}
