package com.rennenor.live

/**
 * Maps team names to flag emojis and decorates match titles and score lines with them.
 */
object TeamFlags {

    private val map: Map<String, String> = mapOf(
        // ── International cricket ─────────────────────────────────────────
        "india" to "🇮🇳",
        "ind" to "🇮🇳",
        "zimbabwe" to "🇿🇼",
        "zim" to "🇿🇼",
        "pakistan" to "🇵🇰",
        "pak" to "🇵🇰",
        "australia" to "🇦🇺",
        "aus" to "🇦🇺",
        "england" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F",
        "eng" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F",
        "south africa" to "🇿🇦",
        "sa" to "🇿🇦",
        "new zealand" to "🇳🇿",
        "nz" to "🇳🇿",
        "sri lanka" to "🇱🇰",
        "sl" to "🇱🇰",
        "bangladesh" to "🇧🇩",
        "ban" to "🇧🇩",
        "afghanistan" to "🇦🇫",
        "afg" to "🇦🇫",
        "west indies" to "🇯🇲",
        "wi" to "🇯🇲",
        "ireland" to "🇮🇪",
        "scotland" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC73\uDB40\uDC63\uDB40\uDC74\uDB40\uDC7F",
        "netherlands" to "🇳🇱",
        "nepal" to "🇳🇵",
        "uae" to "🇦🇪",
        "usa" to "🇺🇸",
        "canada" to "🇨🇦",

        // ── Sri Lanka franchises ──────────────────────────────────────────
        "kandy royals" to "🇱🇰",
        "kr" to "🇱🇰",
        "jaffna kings" to "🇱🇰",
        "jk" to "🇱🇰",
        "galle marvels" to "🇱🇰",
        "dambulla sixers" to "🇱🇰",

        // ── India franchises ──────────────────────────────────────────────
        "mumbai indians" to "🇮🇳",
        "chennai super kings" to "🇮🇳",
        "kolkata knight riders" to "🇮🇳",
        "delhi capitals" to "🇮🇳",
        "rajasthan royals" to "🇮🇳",
        "punjab kings" to "🇮🇳",
        "gujarat titans" to "🇮🇳",
        "lucknow super giants" to "🇮🇳",
        "sunrisers hyderabad" to "🇮🇳",
        "royal challengers bengaluru" to "🇮🇳",
        "royal challengers bangalore" to "🇮🇳",

        // ── Pakistan franchises ───────────────────────────────────────────
        "lahore qalandars" to "🇵🇰",
        "karachi kings" to "🇵🇰",
        "islamabad united" to "🇵🇰",
        "multan sultans" to "🇵🇰",
        "peshawar zalmi" to "🇵🇰",
        "quetta gladiators" to "🇵🇰",

        // ── Other franchises ──────────────────────────────────────────────
        "guyana amazon warriors" to "🇬🇾",
        "manchester originals" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F",
        "birmingham phoenix" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F",
        "trent rockets" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F",
        "london spirit" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F",
        "southern brave" to "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F",

        // ── Football ──────────────────────────────────────────────────────
        "argentina" to "🇦🇷",
        "brazil" to "🇧🇷",
        "france" to "🇫🇷",
        "germany" to "🇩🇪",
        "spain" to "🇪🇸",
        "portugal" to "🇵🇹",
        "italy" to "🇮🇹",
        "japan" to "🇯🇵",
        "mexico" to "🇲🇽"
    )

    fun flagFor(team: String): String {
        // Whitespace is collapsed first so the suffix patterns see single spaces, and "(e)" is
        // stripped before the w/women/xi suffix, so "India W (E)" gives "india w" and then
        // "india".
        val key = team.trim().lowercase()
            .replace(Regex("\\s+"), " ")
            .replace(Regex("\\s*\\(e\\)\\s*$"), "")
            .replace(Regex("\\s+(w|women|xi)$"), "")
            .trim()

        // Normalizing can empty the key, so "(E)" alone falls back to the bat emoji like an
        // unknown team.
        if (key.isEmpty()) return "🏏"
        map[key]?.let { return it }

        // Partial match on names of three or more characters
        for ((name, flag) in map) {
            // Entries are tried in declaration order and the first name found as whole words in
            // the key wins, so moving an entry can change results; "pakistan shaheens" matches
            // "pakistan", while "bengal" does not match "eng". Two-letter codes never match here.
            if (name.length >= 3 && Regex("\\b${Regex.escape(name)}\\b").containsMatchIn(key)) return flag
        }

        return "🏏"
    }

    fun withFlag(team: String): String {
        val name = team.trim()
        if (name.isEmpty()) return name
        // Only look for an existing flag when the text may hold an emoji at all
        val mayHaveEmoji = name.first().isSurrogate() ||
            name.any { Character.getType(it) == Character.OTHER_SYMBOL.toInt() }
        // Text is left as is only when it holds a flag (see hasFlag) or starts with the bat emoji;
        // otherwise "India" becomes "🇮🇳 India".
        if (mayHaveEmoji &&
            (hasFlag(name) || name.startsWith("🏏"))
        ) {
            return name
        }
        return "${flagFor(name)} $name"
    }

    /** "Team A v Team B" → flags on each side */
    fun decorateTitle(title: String): String {
        val t = title.trim()
        if (t.isEmpty() || hasFlag(t)) return t
        // Separators are tried in list order and only the first occurrence splits, so "India vs
        // Pakistan" becomes "🇮🇳 India v 🇵🇰 Pakistan" whatever separator came in.
        for (sep in listOf(" v ", " vs ", " V ", " VS ", " - ")) {
            if (t.contains(sep)) {
                val idx = t.indexOf(sep)
                val left = t.substring(0, idx).trim()
                val right = t.substring(idx + sep.length).trim()
                return "${withFlag(left)} v ${withFlag(right)}"
            }
        }
        return withFlag(t)
    }

    /** "Team A 200/5 · Team B 150/8" → flags + scores */
    fun decorateScoreLine(line: String): String {
        val t = line.trim()
        // Returning early on an existing flag keeps repeated calls from adding flags twice.
        if (t.isEmpty() || hasFlag(t)) return t
        val sep = when {
            t.contains("  ·  ") -> "  ·  "
            t.contains(" · ") -> " · "
            else -> null
        }
        if (sep != null) {
            val idx = t.indexOf(sep)
            val left = t.substring(0, idx).trim()
            val right = t.substring(idx + sep.length).trim()
            // Output always uses the double-spaced separator, whichever one matched.
            return "${decorateTeamScore(left)}  ·  ${decorateTeamScore(right)}"
        }
        return decorateTeamScore(t)
    }

    private fun decorateTeamScore(part: String): String {
        val trimmed = part.trim()
        if (trimmed.isEmpty()) return trimmed
        // Team name followed by a score such as "200/5" or "150-8 (20)"
        val match = Regex("^(.+?)\\s+(\\d+[\\d\\-/]*\\s*(?:\\([^)]+\\))?)$").find(trimmed)
        if (match != null) {
            val namePart = match.groupValues[1].trim()
            val scorePart = match.groupValues[2].trim()
            return "${withFlag(namePart)} $scorePart"
        }
        return withFlag(trimmed)
    }

    // A regional-indicator code point, or a tag character of a subdivision flag such as England's
    // or Scotland's, which holds no regional indicator.
    private fun hasFlag(s: String): Boolean =
        s.codePoints().anyMatch { it in 0x1F1E6..0x1F1FF || it in 0xE0020..0xE007F }
}
