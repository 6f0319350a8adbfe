/*
 * Plain JVM tests of TeamFlags' string functions. They cover flag lookup by team name or short
 * code, putting a flag before a name, and decorating match titles and score lines. Text that is
 * already decorated comes back unchanged.
 */
package com.rennenor.live

import com.rennenor.live.TeamFlags.decorateScoreLine
import com.rennenor.live.TeamFlags.decorateTitle
import com.rennenor.live.TeamFlags.flagFor
import com.rennenor.live.TeamFlags.withFlag

import org.junit.Assert.assertEquals
import org.junit.Test

class TeamFlagsTest {
  @Test fun flagFor() {
    assertEquals("🇮🇳", flagFor("India"))
    // Whitespace folded, then "(E)" and the women/xi suffix stripped.
    assertEquals("🇮🇳", flagFor("  India   W (E) "))
    // "(E)" alone strips down to nothing, so it gets the cricket ball.
    assertEquals("🏏", flagFor("(E)"))
    // A short code such as "SA" matches only as a whole name.
    assertEquals("🇿🇦", flagFor("SA"))
    // Partial matches need three letters: "pakistan" is in the name, "sa" in "visa" is not.
    assertEquals("🇵🇰", flagFor("Pakistan Shaheens"))
    assertEquals("🏏", flagFor("Visa XI"))
  }

  @Test fun withFlag() {
    assertEquals("🇮🇳 India", withFlag(" India "))
    // A name that already starts with a flag, or with 🏏, is kept as it is; a blank name gives "".
    assertEquals("🇮🇳 India", withFlag("🇮🇳 India"))
    assertEquals("🏏 Club", withFlag("🏏 Club"))
    assertEquals("", withFlag("  "))
  }

  @Test fun decorateTitle() {
    assertEquals("🇮🇳 India v 🇵🇰 Pakistan", decorateTitle("India vs Pakistan"))
    // The "vs" and " - " separators both become " v ".
    assertEquals("🇳🇿 New Zealand v 🇯🇵 Japan", decorateTitle("New Zealand - Japan"))
    // A title that already has a flag comes back unchanged, even though Pakistan has no flag in
    // it.
    assertEquals("🇮🇳 India v Pakistan", decorateTitle("🇮🇳 India v Pakistan"))
    // A title with no separator is treated as one name, and with no flag of its own it gets 🏏.
    assertEquals("🏏 Final", decorateTitle("Final"))
  }

  @Test fun decorateScoreLine() {
    val line = decorateScoreLine("India 200/5 · Pakistan 150-8 (20)")
    assertEquals("🇮🇳 India 200/5  ·  🇵🇰 Pakistan 150-8 (20)", line)
    // Decorating an already decorated line gives the same line back.
    assertEquals(line, decorateScoreLine(line))
    assertEquals("🇦🇺 Australia", decorateScoreLine("Australia"))
  }
}
