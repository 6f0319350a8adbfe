/*
 * Checks ApiClient against the loopback API of ApiStub: device registration bodies as the server
 * stored them, the feed filtered by update id, the bootstrap, and the exception thrown when the
 * server answers 500.
 */
package com.rennenor.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest : AppTest() {
  private val data = """{"ok":true,"app":{"poll_seconds":30},"apk":{},"pins":[{"id":5}],
    "updates":[{"id":3},{"id":9}]}"""

  @Test fun registerDevice() {
    // A blank token is sent without an fcm_token field. The later call with "tok" replaces the
    // body stored under the same device uuid.
    ApiClient.registerDevice("  ")
    val sent = ApiStub.server.devices.getValue(SecureStore.deviceUuid())
    assertEquals("android 1.0.9 10 true", listOf("platform", "app_version", "version_code", "push_enabled").joinToString(" ") { sent.get(it).toString() })
    assertFalse(sent.has("fcm_token"))
    ApiClient.registerDevice("tok")
    assertEquals("tok", ApiStub.server.devices.getValue(SecureStore.deviceUuid()).getString("fcm_token"))
  }

  @Test fun feedAndBootstrap() {
    ApiStub.serve(data)
    // Asking from id 3 makes the server keep only the updates above 3, so update 3 is dropped and
    // update 9 is kept.
    val feed = ApiClient.feed(3)
    assertEquals(5, feed.getJSONArray("pins").getJSONObject(0).getInt("id"))
    assertEquals("[{\"id\":9}]", feed.getJSONArray("updates").toString())
    assertEquals(30, ApiClient.bootstrap().getJSONObject("app").getInt("poll_seconds"))
  }

  @Test fun errorAnswerThrows() {
    // The server can't parse "not json", so it answers 500, and the client's message is the route
    // name followed by the status.
    ApiStub.serve("not json")
    assertEquals("feed 500", assertThrows(IllegalStateException::class.java) { ApiClient.feed(0) }.message)
    assertEquals("bootstrap 500", assertThrows(IllegalStateException::class.java) { ApiClient.bootstrap() }.message)
  }
}
