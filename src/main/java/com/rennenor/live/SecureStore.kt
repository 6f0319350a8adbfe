/*
 * Keeps device identity, API settings and polling state in one encrypted SharedPreferences file
 * opened by init, which must run before any accessor because every getter and setter reads the
 * lateinit prefs. Numeric pin ids are folded into key names, so per-pin score and alert time live
 * as separate entries that clearPinScore removes together and allPinScoreIds recovers by prefix.
 */
package com.rennenor.live

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Encrypted local store for secrets + runtime state.
 */
object SecureStore {

    private const val PREFS = "lsa_secure"
    private const val API_KEY = "YOUR_API_KEY"
    private const val API_BASE = "https://live-scores.example"
    private const val WEB_URL = "https://live-scores.example"
    /**
     * Reading this before init has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        // Later calls return here, so the UUID, key and base written on the first call are not
        // rewritten in that process.
        if (::prefs.isInitialized) return
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            ctx,
            PREFS,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // The UUID is written only when absent or blank, so it stays the same across launches.
        if (prefs.getString("device_uuid", null).isNullOrBlank()) {
            prefs.edit().putString("device_uuid", UUID.randomUUID().toString()).apply()
        }
        // A real built-in key always overwrites the stored one; otherwise only seed when missing
        if (API_KEY.isNotBlank() && API_KEY != "REPLACE_AFTER_INSTALL") {
            prefs.edit().putString("api_key", API_KEY).apply()
        } else if (prefs.getString("api_key", null).isNullOrBlank()) {
            prefs.edit().putString("api_key", API_KEY).apply()
        }
        // lsa.api_base points the app at another server, such as the replacement in stubs/.
        prefs.edit().putString("api_base", (System.getProperty("lsa.api_base") ?: API_BASE).trimEnd('/')).apply()
    }

    /**
     * Yields an empty string only if init has not yet stored a UUID.
     */
    fun deviceUuid(): String = prefs.getString("device_uuid", "") ?: ""
    fun apiKey(): String = prefs.getString("api_key", API_KEY) ?: API_KEY
    /**
     * Trimmed again on read, so a value stored with a trailing slash still joins cleanly with
     * paths.
     */
    fun apiBase(): String = (prefs.getString("api_base", API_BASE)
        ?: API_BASE).trimEnd('/')

    // WebView target
    fun webUrl(): String = prefs.getString("web_url", WEB_URL) ?: WEB_URL
    fun setWebUrl(url: String) { prefs.edit().putString("web_url", url).apply() }

    /**
     * Zero means no update id has been recorded yet.
     */
    fun lastUpdateId(): Long = prefs.getLong("last_update_id", 0L)
    fun setLastUpdateId(id: Long) { prefs.edit().putLong("last_update_id", id).apply() }

    // Last notification id already shown
    fun lastNotifId(): Long = prefs.getLong("last_notif_id", 0L)
    fun setLastNotifId(id: Long) { prefs.edit().putLong("last_notif_id", id).apply() }

    fun seenPinIds(): Set<String> = prefs.getStringSet("seen_pins", emptySet()) ?: emptySet()
    /**
     * Edits a copy because the set returned by getStringSet must not be modified; adding an id
     * already present leaves the stored set unchanged.
     */
    fun addSeenPin(id: String) {
        val s = seenPinIds().toMutableSet(); s.add(id)
        prefs.edit().putStringSet("seen_pins", s).apply()
    }

    fun setForceUpdate(v: Boolean) { prefs.edit().putBoolean("force_update", v).apply() }
    fun forceUpdate(): Boolean = prefs.getBoolean("force_update", false)

    // Poll interval, clamped to 15..60s
    fun setPollSeconds(sec: Int) { prefs.edit().putInt("poll_seconds", sec).apply() }
    /**
     * Only the read is clamped: a stored 5 reads as 15, 90 as 60, and no stored value reads as 20.
     */
    fun pollSeconds(): Int = prefs.getInt("poll_seconds", 20).coerceIn(15, 60)

    // Last known score per pin
    fun lastPinScore(pinId: Int): String? = prefs.getString("pin_score_$pinId", null)
    fun setLastPinScore(pinId: Int, score: String) {
        prefs.edit().putString("pin_score_$pinId", score).apply()
    }

    // When an alert was last fired for this pin
    fun lastPinAlertAt(pinId: Int): Long = prefs.getLong("pin_alert_at_$pinId", 0L)
    fun setLastPinAlertAt(pinId: Int, at: Long) {
        prefs.edit().putLong("pin_alert_at_$pinId", at).apply()
    }

    // Drop tracked state for a pin
    fun clearPinScore(pinId: Int) {
        // Both keys are removed in one edit, so the pin's score and alert time are cleared
        // together.
        prefs.edit()
            .remove("pin_score_$pinId")
            .remove("pin_alert_at_$pinId")
            .apply()
    }

    /**
     * A key such as pin_score_12 yields 12; a suffix that is not an integer is dropped, and
     * pin_alert_at keys never match the prefix.
     */
    fun allPinScoreIds(): Set<Int> = prefs.all.keys
        .filter { it.startsWith("pin_score_") }
        .mapNotNull { it.removePrefix("pin_score_").toIntOrNull() }
        .toSet()

    // Code of the last update reminder already shown
    fun updateReminderCode(): Int = prefs.getInt("update_reminder_code", 0)
    /**
     * Returns Unit, since apply writes asynchronously and returns nothing.
     */
    fun setUpdateReminderCode(code: Int) = prefs.edit().putInt("update_reminder_code", code).apply()
}
