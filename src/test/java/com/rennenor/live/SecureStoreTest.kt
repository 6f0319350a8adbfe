/*
 * Robolectric tests of SecureStore over encrypted preferences backed by the in-memory
 * AndroidKeyStore provider: the device uuid, encryption on disk, the poll interval clamp, and the
 * per-pin score and alert-time keys. Each test clears the pin ids it writes.
 */
package com.rennenor.live

import android.app.QueuedWork

import java.io.File
import java.util.UUID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest : AppTest() {
  /**
   * Reads a private field by reflection and fails if its value is null.
   */
  private fun field(o: Any, name: String): Any =
    o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)!!

  @Test fun deviceUuidMadeOnceAndKept() {
    val id = SecureStore.deviceUuid()
    assertEquals(id, UUID.fromString(id).toString())
    // Running init again must keep the uuid already made.
    SecureStore.init(app)
    assertEquals(id, SecureStore.deviceUuid())
  }

  @Test fun stateIsStoredEncrypted() {
    SecureStore.setLastPinScore(801, "Oman 321/4")
    // Waits until the pending writes from apply() reach the file, so that the file can be read.
    QueuedWork.waitToFinish()
    // The file under the encrypted prefs: its keys and values are ciphertext.
    val text = (field(field(field(SecureStore, "prefs"), "mSharedPreferences"), "mFile") as File).readText()
    assertTrue(text.contains("<string name="))
    for (plain in listOf(SecureStore.deviceUuid(), "device_uuid", "321/4", "pin_score_801")) {
      assertFalse(plain, text.contains(plain))
    }
    SecureStore.clearPinScore(801)
  }

  @Test fun pollSecondsClamped() {
    // 5 is raised to 15, 30 is kept, and 90 is lowered to 60.
    assertEquals(listOf(15, 30, 60), listOf(5, 30, 90).map { SecureStore.setPollSeconds(it); SecureStore.pollSeconds() })
  }

  @Test fun pinScores() {
    SecureStore.setLastPinScore(901, "a")
    SecureStore.setLastPinAlertAt(901, 5)
    SecureStore.setLastPinScore(902, "b")
    SecureStore.setLastPinAlertAt(903, 7)
    assertTrue(SecureStore.allPinScoreIds().containsAll(listOf(901, 902)))
    // The ids are listed from score keys only, so pin 903, which has just an alert time, is not
    // among them.
    assertFalse(903 in SecureStore.allPinScoreIds())
    SecureStore.clearPinScore(901)
    assertNull(SecureStore.lastPinScore(901))
    // Once cleared, the alert time reads as 0.
    assertEquals(0L, SecureStore.lastPinAlertAt(901))
    assertEquals(listOf(902), SecureStore.allPinScoreIds().filter { it > 900 })
    SecureStore.clearPinScore(902)
    SecureStore.clearPinScore(903)
  }
}
