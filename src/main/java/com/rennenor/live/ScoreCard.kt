/*
 * Builds a ScoreCard display model from a pin JSON object through fromPinJson, which takes one of
 * two paths. When the pin has a "card" object, each field is read from it, and blank values fall
 * back to TeamFlags lookups, derived short codes or placeholder text. Without a card, the score
 * text or subtitle is split into two sides, and each side is parsed with a regex, with team names
 * taken from the title when a side is empty. shortCode serves both paths, while splitLine,
 * stripFlags and parseSide serve only the fallback.
 */
package com.rennenor.live

import org.json.JSONObject

/** Score card parsed from a pin JSON object. */
data class ScoreCard(
    val pinId: Int,
    val title: String,
    val deepLink: String?,
    val isLive: Boolean,
    val teamA: String,
    val teamB: String,
    val codeA: String,
    val codeB: String,
    val flagA: String,
    val flagB: String,
    val scoreA: String,
    val scoreB: String,
    val oversA: String,
    val oversB: String,
    val meta: String,
    val line: String,
) {
    companion object {
        fun fromPinJson(p: JSONObject): ScoreCard {
            // A missing or non-numeric id gives 0.
            val id = p.optInt("id", 0)
            val title = p.optString("title").ifBlank { "Live match" }.let(TeamFlags::decorateTitle)
            // Absent and blank deep links both become null, so callers only need to check for
            // null.
            val deep = p.optString("deep_link").ifBlank { null }
            // The default is live; in the card path the card's own is_live overrides this value
            // when present.
            val isLive = p.optBoolean("is_live", true)

            val card = p.optJSONObject("card")
            if (card != null) {
                val teamA = card.optString("team_a").ifBlank { "Team A" }
                val teamB = card.optString("team_b").ifBlank { "Team B" }
                val scoreA = card.optString("score_a").ifBlank { "—" }
                val scoreB = card.optString("score_b").ifBlank { "—" }
                val oversA = card.optString("overs_a")
                val oversB = card.optString("overs_b")
                val flagA = card.optString("flag_a").ifBlank { TeamFlags.flagFor(teamA) }
                val flagB = card.optString("flag_b").ifBlank { TeamFlags.flagFor(teamB) }
                val codeA = card.optString("code_a").ifBlank { shortCode(teamA) }
                val codeB = card.optString("code_b").ifBlank { shortCode(teamB) }
                // For example, crr "7.5" with status "Innings break" gives "CRR 7.5 · Innings
                // break". A status of "live" in any case is dropped, and an empty list yields an
                // empty string.
                val meta = buildList {
                    val crr = card.optString("crr")
                    val status = card.optString("status")
                    val metaText = card.optString("meta")
                    // An explicit meta text replaces the CRR/status summary.
                    if (metaText.isNotBlank()) {
                        add(metaText)
                    } else {
                        if (crr.isNotBlank()) add("CRR $crr")
                        if (status.isNotBlank() && !status.equals("LIVE", ignoreCase = true)) add(status)
                    }
                }.joinToString(" · ")
                // The card's line falls back to the pin's top-level score_text.
                val line = TeamFlags.decorateScoreLine(card.optString("line").ifBlank { p.optString("score_text") })

                // Codes are uppercased and cut to four characters. Overs are wrapped as "(12.3
                // ov)", and blank overs become an empty string rather than "( ov)".
                return ScoreCard(
                    pinId = id,
                    title = title,
                    deepLink = deep,
                    isLive = card.optBoolean("is_live", isLive),
                    teamA = teamA,
                    teamB = teamB,
                    codeA = codeA.uppercase().take(4),
                    codeB = codeB.uppercase().take(4),
                    flagA = flagA,
                    flagB = flagB,
                    scoreA = scoreA,
                    scoreB = scoreB,
                    oversA = if (oversA.isNotBlank()) "($oversA ov)" else "",
                    oversB = if (oversB.isNotBlank()) "($oversB ov)" else "",
                    meta = meta,
                    line = line,
                )
            }

            // This fallback path runs only when the pin has no card object.
            val line = TeamFlags.decorateScoreLine(p.optString("score_text").ifBlank { p.optString("subtitle") })
            val (leftRaw, rightRaw) = splitLine(line)
            // Index 0 picks the left team from the title and index 1 the right, when that side of
            // the line is empty.
            val (teamA, scoreA, oversA) = parseSide(leftRaw, title, 0)
            val (teamB, scoreB, oversB) = parseSide(rightRaw, title, 1)
            return ScoreCard(
                pinId = id,
                title = title,
                deepLink = deep,
                isLive = isLive,
                teamA = teamA,
                teamB = teamB,
                codeA = shortCode(teamA),
                codeB = shortCode(teamB),
                flagA = TeamFlags.flagFor(teamA),
                flagB = TeamFlags.flagFor(teamB),
                scoreA = scoreA.ifBlank { "—" },
                scoreB = scoreB.ifBlank { "—" },
                oversA = oversA,
                oversB = oversB,
                meta = if (isLive) "Live scoreboard" else "Upcoming",
                line = line,
            )
        }

        private fun splitLine(line: String): Pair<String, String> {
            // With no separator, the whole line becomes the left side and the right side is empty.
            val sep = when {
                line.contains("  ·  ") -> "  ·  "
                line.contains(" · ") -> " · "
                else -> return line to ""
            }
            // Limit 2 splits only at the first separator, so any later ones stay inside the right
            // part.
            val parts = line.split(sep, limit = 2)
            val right = if (parts.size > 1) parts[1].trim() else ""
            return parts[0].trim() to right
        }

        // Removes regional-indicator symbols, subdivision flags (England's, Scotland's: a black
        // flag and tag characters) and the cricket emoji.
        private fun stripFlags(s: String): String {
            return buildString {
                var i = 0
                while (i < s.length) {
                    val cp = Character.codePointAt(s, i)
                    val len = Character.charCount(cp)
                    // Flags are code points outside the BMP (two for a country). charCount
                    // skips both chars of each surrogate pair.
                    if (cp in 0x1F1E6..0x1F1FF || cp == 0x1F3CF || cp == 0x1F3F4 || cp in 0xE0020..0xE007F) {
                        i += len
                        continue
                    }
                    appendCodePoint(cp)
                    i += len
                }
            }.trim()
        }

        private fun parseSide(side: String, title: String, index: Int): Triple<String, String, String> {
            val cleaned = stripFlags(side)
            if (cleaned.isBlank()) {
                // For example, "India v Australia" gives "Australia" for index 1. A missing part
                // falls back to "Team A" or "Team B", with score "—".
                val parts = title.split(Regex("\\s+v\\s+", RegexOption.IGNORE_CASE))
                return Triple(stripFlags(parts.getOrNull(index).orEmpty()).ifBlank { if (index == 0) "Team A" else "Team B" }, "—", "")
            }
            // For example, "IND 245/6 (48.2)" gives team "IND", score "245/6" and overs "(48.2
            // ov)". Text with no trailing number, such as "IND yet to bat", fails to match and is
            // kept whole as the team name.
            val m = Regex("^(.+?)\\s+(\\d+[\\d\\-/]*)(?:\\s*\\(([^)]+)\\))?$").find(cleaned)
            return if (m != null) {
                Triple(
                    m.groupValues[1].trim(),
                    m.groupValues[2].trim(),
                    m.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() }?.let { "($it ov)" }.orEmpty(),
                )
            } else {
                Triple(cleaned, "—", "")
            }
        }

        /**
         * For example, "" gives "TBD", "India" gives "IND", and "Royal Challengers Bangalore Team"
         * gives "RCB", using the initials of at most three words.
         */
        private fun shortCode(name: String): String {
            val words = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            if (words.isEmpty()) return "TBD"
            if (words.size == 1) return words[0].take(3).uppercase()
            return words.take(3).joinToString("") { it.first().uppercaseChar().toString() }
        }
    }
}
