/*
 * Builds and posts the app's notifications on two channels: a quiet ongoing one that carries the
 * polling status and then the scoreboard, and a high-importance one for alerts. Each post reuses a
 * fixed id, so a later post under that id replaces the earlier one in place. The ids fall in
 * ranges: 1 for the service, PINNED_BASE plus a pin id for per-pin notices, and 30_000 plus a pin
 * id for score alerts.
 */
package com.rennenor.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

object Notifier {
  /**
   * The system keys the user's channel settings on these ids, so a new id makes a new channel
   * rather than changing the old one.
   */
  private const val CH_SERVICE = "lsa_service"
  private const val CH_ALERTS = "lsa_alerts"
  /**
   * serviceNotification, updateService and updateScoreboard all post under this id, so each one
   * replaces whatever the others last showed.
   */
  const val SERVICE_ID = 1

  // Per-pin notifications take PINNED_BASE + pin id, below the 30_000 score-alert range.
  private const val PINNED_BASE = 20_000

  private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  // Creating an existing channel again only updates its name, so this runs on every start.
  fun ensureChannels(ctx: Context) {
    // Channels exist only from Android O; below that, the channel ids given to the builders are
    // ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    nm(ctx).createNotificationChannels(
      listOf(
        NotificationChannel(CH_SERVICE, "Live polling", NotificationManager.IMPORTANCE_LOW),
        NotificationChannel(CH_ALERTS, "Score alerts", NotificationManager.IMPORTANCE_HIGH)
      )
    )
  }

  // A blank url opens the app itself; the notification id keeps each tap target apart.
  private fun tap(ctx: Context, id: Int, url: String?): PendingIntent {
    val intent =
      if (url.isNullOrBlank()) Intent(ctx, MainActivity::class.java)
      else Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Apps targeting Android 12 and later must give every PendingIntent a mutability flag.
    return PendingIntent.getActivity(
      ctx, id, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * The builder is returned unbuilt so that updateScoreboard can add its big-text style. Ongoing
   * keeps it from being swiped away, and setOnlyAlertOnce keeps the update on every poll silent.
   */
  private fun service(ctx: Context, title: String, text: String, url: String?) =
    NotificationCompat.Builder(ctx, CH_SERVICE)
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(tap(ctx, SERVICE_ID, url))

  /**
   * The url is null, so a tap opens MainActivity.
   */
  fun serviceNotification(ctx: Context, title: String, text: String): Notification =
    service(ctx, title, text, null).build()

  fun updateService(ctx: Context, title: String, text: String) {
    nm(ctx).notify(SERVICE_ID, serviceNotification(ctx, title, text))
  }

  /**
   * Blank parts are dropped before joining, which leaves no double spaces: ("🇦🇺", "AUS", "—", "")
   * gives "🇦🇺 AUS —".
   */
  private fun side(flag: String, code: String, score: String, overs: String) =
    listOf(flag, code, score, overs).filter { it.isNotBlank() }.joinToString(" ")

  fun updateScoreboard(ctx: Context, first: ScoreCard, second: ScoreCard?) {
    val board = side(first.flagA, first.codeA, first.scoreA, first.oversA) + "  ·  " +
      side(first.flagB, first.codeB, first.scoreB, first.oversB)
    // The expanded text is the board, then meta when it is not blank, then the second card as
    // "title: line", each on its own line.
    val more = listOfNotNull(first.meta.ifBlank { null }, second?.let { "${it.title}: ${it.line}" })
    val n = service(ctx, first.title, board, first.deepLink)
      .setStyle(NotificationCompat.BigTextStyle().bigText((listOf(board) + more).joinToString("\n")))
      .build()
    nm(ctx).notify(SERVICE_ID, n)
  }

  /**
   * An ongoing alert can't be swiped away and stays after a tap; any other alert is removed when
   * tapped.
   */
  fun showAlert(ctx: Context, id: Int, title: String, text: String, url: String?, ongoing: Boolean) {
    val n = NotificationCompat.Builder(ctx, CH_ALERTS)
      .setSmallIcon(android.R.drawable.stat_notify_more)
      .setContentTitle(title)
      .setContentText(text)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setOngoing(ongoing)
      .setAutoCancel(!ongoing)
      .setContentIntent(tap(ctx, id, url))
      .build()
    nm(ctx).notify(id, n)
  }

  // 30_000 + pin id is the alert id that LiveFeedSync cancels when the pin goes stale.
  fun showScoreAlert(ctx: Context, card: ScoreCard) {
    // Only a null deep link falls back to the web URL; a blank one reaches tap, which opens
    // MainActivity. For example, pin 501 alerts under 30_501.
    showAlert(ctx, 30_000 + card.pinId, card.title, card.line, card.deepLink ?: SecureStore.webUrl(), false)
  }

  fun syncPinnedIds(ctx: Context, ids: Set<Int>) {
    for (sbn in nm(ctx).activeNotifications) {
      // Example: 20_007 is pin 7 and is cancelled when 7 is not in ids. The service id 1 and the
      // score alert 30_501 map outside 1..9_999, so they stay.
      val pinId = sbn.id - PINNED_BASE
      if (pinId in 1 until 10_000 && pinId !in ids) nm(ctx).cancel(sbn.id)
    }
  }

  fun cancelPinned(ctx: Context, pinId: Int) = nm(ctx).cancel(PINNED_BASE + pinId)

  /**
   * This takes the full notification id, such as 30_501, not a pin id.
   */
  fun cancelAlert(ctx: Context, id: Int) = nm(ctx).cancel(id)
}
