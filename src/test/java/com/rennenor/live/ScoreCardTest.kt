/*
 * Runs plain JVM tests of ScoreCard.fromPinJson on pins that have a card object and on pins that
 * have only score_text or a subtitle. They check the teams, codes, flags, scores, overs, meta and
 * line that each fallback produces.
 */
package com.rennenor.live

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ScoreCardTest {
  private fun card(json: String) = ScoreCard.fromPinJson(JSONObject(json))

  @Test fun pinWithCardObject() {
    val c = card(
      """{"id":7,"title":"India v Australia","deep_link":"app://m/7","is_live":false,"card":{"team_a":"India",
        "team_b":"Australia","score_a":"245/6","overs_a":"45.2","crr":"5.4","status":"live","is_live":true,
        "line":"India 245/6 · Australia"}}"""
    )
    assertEquals(7, c.pinId)
    assertEquals("🇮🇳 India v 🇦🇺 Australia", c.title)
    assertEquals("app://m/7", c.deepLink)
    // The card's is_live of true wins over the pin's false.
    assertEquals(true, c.isLive)
    assertEquals(listOf("IND", "AUS", "🇮🇳", "🇦🇺"), listOf(c.codeA, c.codeB, c.flagA, c.flagB))
    // Overs "45.2" become "(45.2 ov)". A side with no score shows "—", and a side with no overs
    // gives "".
    assertEquals(listOf("245/6", "—", "(45.2 ov)", ""), listOf(c.scoreA, c.scoreB, c.oversA, c.oversB))
    // The status "live" adds nothing to the meta, while "Need 20" is appended after the CRR below.
    assertEquals("CRR 5.4", c.meta)
    assertEquals("🇮🇳 India 245/6  ·  🇦🇺 Australia", c.line)
  }

  @Test fun cardBranches() {
    // An explicit meta replaces CRR/status; a blank card line falls back to score_text; given codes
    // are cut to four capitals; blank names become Team A / Team B.
    val c = card("""{"score_text":"X 1/0","card":{"code_a":"abcdef","meta":"Rain","crr":"6.5","status":"Need 20"}}""")
    // A missing id gives 0, a missing title gives "🏏 Live match", and a missing deep_link gives
    // null.
    assertEquals(listOf(0, "🏏 Live match", null), listOf(c.pinId, c.title, c.deepLink))
    // The code "abcdef" is cut to "ABCD", and Team B's code is made from its fallback name as
    // "TB".
    assertEquals(listOf("Team A", "Team B", "ABCD", "TB"), listOf(c.teamA, c.teamB, c.codeA, c.codeB))
    assertEquals("Rain", c.meta)
    assertEquals("🏏 X 1/0", c.line)
    assertEquals("CRR 6.5 · Need 20", card("""{"card":{"crr":"6.5","status":"Need 20"}}""").meta)
  }

  @Test fun pinWithScoreTextOnly() {
    // score_text is split at "·". Side A is India with 245/6 and "(45.2)", shown as "(45.2 ov)";
    // side B is Sri Lanka with 12 and no overs.
    val c = card("""{"id":3,"title":"India v Sri Lanka","score_text":"India 245/6 (45.2) · Sri Lanka 12"}""")
    assertEquals(listOf("India", "245/6", "(45.2 ov)", "IND"), listOf(c.teamA, c.scoreA, c.oversA, c.codeA))
    assertEquals(listOf("Sri Lanka", "12", "", "SL"), listOf(c.teamB, c.scoreB, c.oversB, c.codeB))
    assertEquals(listOf("🇮🇳", "🇱🇰"), listOf(c.flagA, c.flagB))
    // With no card, a pin without is_live gets "Live scoreboard" as its meta, while is_live false
    // below gives "Upcoming".
    assertEquals("Live scoreboard", c.meta)
    assertEquals("🇮🇳 India 245/6 (45.2)  ·  🇱🇰 Sri Lanka 12", c.line)
  }

  @Test fun scoreTextBranches() {
    // The subtitle stands in for score_text; a side that is only a flag takes its team from the
    // title, with no score.
    val c = card("""{"title":"Nepal v Oman","is_live":false,"subtitle":"🇳🇵 · Oman 12"}""")
    assertEquals(listOf("Nepal", "—", "Oman", "12"), listOf(c.teamA, c.scoreA, c.teamB, c.scoreB))
    assertEquals("Upcoming", c.meta)
    // A title without a separator becomes team A whole, and team B falls back to "Team B".
    val blank = card("""{"title":"Finals"}""")
    assertEquals(listOf("Finals", "Team B"), listOf(blank.teamA, blank.teamB))
  }
}
