// Not a test: the README's start command. It runs the app on Robolectric, its host here, as a user
// would: the API replacement over a data file (-Dlsa.data, else the sample beside this file) with
// lsa.api_base pointed at it, MainActivity launched, and LivePollService started from the intent
// that the activity sent. For -Dlsa.seconds seconds it prints each notification when it is posted
// or changes, after the URL that the WebView loaded.
package stubs

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView

import com.rennenor.live.LivePollService
import com.rennenor.live.MainActivity

import java.io.File

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunApp {
  companion object {
    // Before the Application starts, since SecureStore.init reads lsa.api_base.
    @JvmStatic @BeforeClass fun startApi() {
      val data = File(System.getProperty("lsa.data", "stubs/live-api.json"))
      val server = LiveApiServer(data).start()
      System.setProperty("lsa.api_base", server.url)
      println("API replacement on ${server.url}, serving ${data.absolutePath}")
    }
  }

  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("WebView loaded ${shadowOf(shadowOf(activity).contentView as WebView).lastLoadedUrl}")
    val service = Robolectric.buildService(LivePollService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    val nm = app.getSystemService(NotificationManager::class.java)!!
    val shown = HashMap<Int, String>()
    val end = System.currentTimeMillis() + Integer.getInteger("lsa.seconds", 60) * 1000L
    while (System.currentTimeMillis() < end) {
      // The main looper runs only when asked; WorkManager's run of LiveFeedWorker needs it.
      shadowOf(Looper.getMainLooper()).idle()
      for (sbn in nm.activeNotifications) {
        val x = sbn.notification.extras
        val line = "${x.getCharSequence(Notification.EXTRA_TITLE)} | ${x.getCharSequence(Notification.EXTRA_TEXT)}"
        if (shown.put(sbn.id, line) != line) println("notification ${sbn.id}: $line")
      }
      Thread.sleep(250)
    }
    service.destroy()
  }
}
