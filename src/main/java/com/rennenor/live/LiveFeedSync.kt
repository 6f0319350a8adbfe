/*
 * Runs one poll cycle: it registers the device, fetches the feed, applies bootstrap settings,
 * refreshes per-pin score state and notifications, then advances the stored last update id.
 * Failures in registration and bootstrap are swallowed. A feed failure or a missing ok=true ends
 * the cycle early. State between cycles lives in SecureStore, keyed by pin id.
 */
package com.rennenor.live

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object LiveFeedSync {
  private const val ALERT_COOLDOWN_MS = 60_000L

  fun pollAndNotify(ctx: Context) {
    Notifier.ensureChannels(ctx)
    try {
      ApiClient.registerDevice(null)
    } catch (_: Exception) {
    }

    val feed =
      try {
        // This always passes 0, not the stored lastUpdateId, so the request is the same every
        // cycle.
        ApiClient.feed(0L)
      } catch (_: Exception) {
        Notifier.updateService(ctx, ctx.getString(R.string.app_name), "Waiting for network…")
        return
      }
    if (!feed.optBoolean("ok", false)) return

    try {
      val boot = ApiClient.bootstrap()
      val app = boot.optJSONObject("app")
      val minCode = app?.optInt("min_version_code", 1) ?: 1
      val forceUpdate = app?.optBoolean("force_update", false) ?: false
      val baseUrl = app?.optString("base_url").orEmpty()
      if (baseUrl.isNotBlank()) SecureStore.setWebUrl(baseUrl)
      val pollSec = app?.optInt("poll_seconds", 20) ?: 20
      // The server interval is clamped: 5 becomes 15, 120 becomes 60, and a missing value gives
      // 20.
      SecureStore.setPollSeconds(pollSec.coerceIn(15, 60))

      // Only a minimum above 10, the version code sent at registration, forces an update. The
      // stored reminder code makes the alert fire once per new minimum: 12 alerts once, and a
      // later 13 alerts again.
      if (forceUpdate && minCode > 10) {
        SecureStore.setForceUpdate(true)
        if (SecureStore.updateReminderCode() < minCode) {
          SecureStore.setUpdateReminderCode(minCode)
          val apk = boot.optJSONObject("apk")
          Notifier.showAlert(
            ctx,
            99001,
            "Update MMID247 required",
            "Install the latest APK for the live scoreboard.",
            apk?.optString("download_url"),
            true
          )
        }
      } else {
        SecureStore.setForceUpdate(false)
      }
    } catch (_: Exception) {
    }

    val pins = feed.optJSONArray("pins") ?: JSONArray()
    val validIds = LinkedHashSet<Int>()
    val cards = ArrayList<ScoreCard>()
    val now = System.currentTimeMillis()

    for (i in 0 until pins.length()) {
      val pin = pins.getJSONObject(i)
      val id = pin.optInt("id", 0)
      // Pins without a positive id are never stored, so they never become stale entries.
      if (id <= 0) continue
      validIds.add(id)
      val card = ScoreCard.fromPinJson(pin)
      cards.add(card)

      val prevScore = SecureStore.lastPinScore(id)
      val lastAlertAt = SecureStore.lastPinAlertAt(id)
      // A first sighting has no stored score, so it only seeds the line and never alerts.
      val scoreChanged = prevScore != null &&
        prevScore != card.line &&
        card.line.isNotBlank()

      // Only the first pin can alert, and only while live and at least 60 s after its last alert.
      // A change 30 s after an alert is silent, and its line is still saved, so it never alerts
      // later.
      if (i == 0 &&
        scoreChanged &&
        now - lastAlertAt >= ALERT_COOLDOWN_MS &&
        card.isLive
      ) {
        Notifier.showScoreAlert(ctx, card)
        SecureStore.setLastPinAlertAt(id, now)
      }

      SecureStore.setLastPinScore(id, card.line)
    }

    Notifier.syncPinnedIds(ctx, emptySet())
    // Stored ids absent from this feed lose their pinned notification, both alerts derived from
    // the id, and their saved score.
    val staleIds = SecureStore.allPinScoreIds() - validIds
    for (old in staleIds) {
      Notifier.cancelPinned(ctx, old)
      Notifier.cancelAlert(ctx, 30_000 + old)
      Notifier.cancelAlert(ctx, 40_000 + old)
      SecureStore.clearPinScore(old)
    }

    if (cards.isNotEmpty()) {
      Notifier.updateScoreboard(ctx, cards[0], cards.getOrNull(1))
    } else {
      Notifier.updateService(ctx, ctx.getString(R.string.app_name), "No pinned matches")
    }

    val updates = feed.optJSONArray("updates")
    // This keeps only the highest id and never lowers the stored value: stored 50 with ids 48 and
    // 52 gives 52.
    var maxId = SecureStore.lastUpdateId()
    if (updates != null) {
      for (i in 0 until updates.length()) {
        val u = updates.getJSONObject(i)
        val uid = u.optLong("id")
        if (uid > maxId) maxId = uid
      }
      if (maxId > SecureStore.lastUpdateId()) SecureStore.setLastUpdateId(maxId)
    }
  }
}
