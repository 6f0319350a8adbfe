/*
 * Wraps one shared OkHttp client for three calls to the live sports backend. req builds every
 * request from SecureStore's base URL and key plus fixed headers. bootstrap and feed GET a JSON
 * object, and registerDevice POSTs a JSON description of this device. Every call blocks with
 * execute, so callers must run it off the main thread. A non-2xx status throws
 * IllegalStateException through error.
 */
package com.rennenor.live

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object ApiClient {
  /**
   * One client is reused for every call, so its connection pool is shared. A stalled connect fails
   * after 12 s and a silent read after 20 s.
   */
  private val http = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .followRedirects(true)
    .build()

  /**
   * Paths all begin with "/"; apiBase() has no trailing "/", so none is doubled.
   */
  private fun req(path: String): Request.Builder {
    return Request.Builder()
      .url("${SecureStore.apiBase()}$path")
      .header("X-LSA-Key", SecureStore.apiKey())
      .header("Accept", "application/json")
      .header("User-Agent", "MMID247/1.0.9")
  }
  fun bootstrap(): JSONObject {
    http.newCall(req("/porq/live-sports-app/api/bootstrap").get().build()).execute().use { resp ->
      val body = resp.body?.string().orEmpty()
      if (!resp.isSuccessful) error("bootstrap ${resp.code}")
      return JSONObject(body)
    }
  }

  fun feed(sinceUpdateId: Long): JSONObject {
    // The Long goes into the query as plain digits, so no encoding is needed; 0 gives
    // since_update_id=0.
    val path = "/porq/live-sports-app/api/feed?since_update_id=$sinceUpdateId"
    http.newCall(req(path).get().build()).execute().use { resp ->
      val body = resp.body?.string().orEmpty()
      if (!resp.isSuccessful) error("feed ${resp.code}")
      return JSONObject(body)
    }
  }

  fun registerDevice(fcmToken: String? = null) {
    val payload = JSONObject()
      .put("device_uuid", SecureStore.deviceUuid())
      .put("platform", "android")
      .put("app_version", "1.0.9")
      .put("version_code", 10)
      .put("push_enabled", true)
    // The token is sent only when it is non-blank, so null or whitespace leaves fcm_token out of
    // the payload.
    if (!fcmToken.isNullOrBlank()) payload.put("fcm_token", fcmToken)
    val body = payload.toString().toRequestBody("application/json".toMediaType())
    http.newCall(
      req("/porq/live-sports-app/api/device").post(body).build()
    ).execute().use { resp ->
      if (!resp.isSuccessful) error("register ${resp.code}")
    }
  }
}
