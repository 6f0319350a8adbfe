/*
 * Drives LiveFeedSync.pollAndNotify against the loopback API and rewrites its data file between
 * polls. After each poll it reads back the posted notifications and the SecureStore values. The
 * tests cover the scoreboard and score alerts, the clearing of pins that leave the feed, the
 * forced-update notice, and feeds that fail or report ok false.
 */
package com.rennenor.live

import android.app.Notification

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveFeedSyncTest : AppTest() {
  /**
   * This second pin has only score_text, so ScoreCard parses its teams and scores from that text.
   */
  private val second = """{"id":502,"title":"Pakistan v Nepal","score_text":"Pakistan 99/1 · Nepal"}"""

  /**
   * Every call serves pin 501 with a card object, plus the optional second pin, with poll_seconds
   * 5, force_update true and the given min_version_code.
   */
  private fun serve(score: String = "245/6", pins: String = second, ok: Boolean = true, minCode: Int = 1, updates: String = "[]") =
    ApiStub.serve(
      """{"ok":$ok,"app":{"base_url":"https://m.example/","poll_seconds":5,"force_update":true,"min_version_code":$minCode},
      "apk":{"download_url":"https://m.example/a.apk"},"updates":$updates,"pins":[{"id":501,"title":"India v Australia",
      "deep_link":"https://m.example/501","card":{"team_a":"India","team_b":"Australia","score_a":"$score","overs_a":"20",
      "line":"India $score · Australia"}}${if (pins.isEmpty()) "" else ",$pins"}]}"""
    )

  private fun poll() = LiveFeedSync.pollAndNotify(app)

  @Test fun scoreboardThenScoreAlert() {
    SecureStore.clearPinScore(501)
    serve(updates = """[{"id":900},{"id":950}]""")
    poll()
    assertEquals("🇮🇳 India v 🇦🇺 Australia", extra(1, Notification.EXTRA_TITLE))
    assertEquals("🇮🇳 IND 245/6 (20 ov)  ·  🇦🇺 AUS —", extra(1, Notification.EXTRA_TEXT))
    assertTrue(extra(1, Notification.EXTRA_BIG_TEXT)!!.endsWith("🇵🇰 Pakistan v 🇳🇵 Nepal: 🇵🇰 Pakistan 99/1  ·  🇳🇵 Nepal"))
    // The poll_seconds of 5 is stored as 15 because SecureStore clamps it. lastUpdateId takes 950,
    // the highest update id served.
    assertEquals(listOf("https://m.example/", 15, 950L), listOf(SecureStore.webUrl(), SecureStore.pollSeconds(), SecureStore.lastUpdateId()))
    // A first-seen pin does not alert; a changed score on the first, live pin does, once a minute.
    assertNull(notes.getNotification(30_501))
    // Update 3 is below the stored 950, so the server filters it out and lastUpdateId stays at
    // 950.
    serve("250/6", updates = """[{"id":3}]""")
    poll()
    assertEquals("🇮🇳 India 250/6  ·  🇦🇺 Australia", extra(30_501, Notification.EXTRA_TEXT))
    assertEquals(950L, SecureStore.lastUpdateId())
    Notifier.cancelAlert(app, 30_501)
    // The 250/6 alert was cancelled by hand, so if nothing appears for the changed score 251/6,
    // the per-pin time limit held it back.
    serve("251/6")
    poll()
    assertNull(notes.getNotification(30_501))
  }

  @Test fun stalePinLosesAlertsAndScore() {
    serve()
    poll()
    // Once a poll no longer lists pin 502, this id is expected to be gone, along with pin 502's
    // saved score.
    Notifier.showAlert(app, 40_502, "t", "x", null, false)
    assertNotNull(SecureStore.lastPinScore(502))
    serve(pins = "")
    poll()
    assertNull(notes.getNotification(40_502))
    assertNull(SecureStore.lastPinScore(502))
    ApiStub.serve("""{"ok":true,"pins":[]}""")
    poll()
    assertEquals("No pinned matches", extra(1, Notification.EXTRA_TEXT))
  }

  @Test fun forcedUpdateOncePerMinVersionCode() {
    // A min_version_code of 70 is above this build's version code of 10, which ApiClientTest
    // checks, so notice 99001 goes up as ongoing.
    serve(minCode = 70)
    poll()
    val n = notes.getNotification(99001)
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    Notifier.cancelAlert(app, 99001)
    // The same min code does not post the notice again after it is cancelled; only the new code 71
    // brings it back.
    poll()
    assertNull(notes.getNotification(99001))
    serve(minCode = 71)
    poll()
    assertNotNull(notes.getNotification(99001))
  }

  @Test fun failedOrNotOkFeedChangesNothing() {
    // The server can't parse "{", so the poll fails and the service text stays at its waiting
    // message.
    ApiStub.serve("{")
    poll()
    assertEquals("Waiting for network…", extra(1, Notification.EXTRA_TEXT))
    serve()
    poll()
    val shown = extra(1, Notification.EXTRA_TEXT)
    val lastId = SecureStore.lastUpdateId()
    // With ok false, nothing is applied: the shown text, pin 501's score and lastUpdateId all
    // stay, even though update 99999 is served.
    serve("300/1", ok = false, updates = """[{"id":99999}]""")
    poll()
    assertEquals(shown, extra(1, Notification.EXTRA_TEXT))
    assertEquals("🇮🇳 India 245/6  ·  🇦🇺 Australia", SecureStore.lastPinScore(501))
    assertEquals(lastId, SecureStore.lastUpdateId())
  }
}
