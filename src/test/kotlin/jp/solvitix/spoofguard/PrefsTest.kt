/*
 * Checks how Prefs turns stored strings and booleans into AnalyzerSettings and into an action for
 * each risk. With nothing stored it yields the defaults; malformed or out-of-range text falls back
 * to a default instead of failing.
 */
package jp.solvitix.spoofguard

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    /**
     * Robolectric resets the application between tests, so values written in one test do not reach
     * defaults().
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun defaults() {
        assertEquals(AnalyzerSettings(), prefs.analyzerSettings())
        // Risk.values() in declaration order pairs each risk with its default action.
        assertEquals(
            listOf(Action.ALLOW, Action.WARN, Action.SILENCE_WARN, Action.BLOCK),
            Risk.values().map { prefs.actionFor(it) },
        )
    }

    @Test
    fun storedTextIsParsedWithFallbacks() {
        // Keywords are split on ASCII, ideographic and full-width commas and on newlines, then
        // trimmed and stripped of blanks; LOUD is no mode and RING no action, so each falls back,
        // to WARN here.
        prefs.sp.edit().putString("neighbor_digits", "12").putString("international_mode", "STRICT")
            .putString("hidden_mode", "LOUD").putString("institution_keywords", " 警察,銀行、\n，")
            .putString("action_high", "WARN").putString("action_low", "RING").putBoolean("warn_050", false)
            .putBoolean("inbound_warn", false).commit()
        prefs.blocklist = setOf("09012345678")
        val s = prefs.analyzerSettings()
        // 12 is clamped down to the upper bound 9.
        assertEquals(9, s.neighborDigits)
        assertEquals(RuleMode.STRICT to RuleMode.WARN, s.internationalMode to s.hiddenMode)
        assertEquals(listOf("警察", "銀行"), s.institutionKeywords)
        assertEquals(false to false, s.warnIp050 to s.inboundNumberWarn)
        assertEquals(setOf("09012345678"), s.blocklist)
        assertEquals(Action.WARN to Action.WARN, prefs.actionFor(Risk.HIGH) to prefs.actionFor(Risk.LOW))

        prefs.sp.edit().putString("neighbor_digits", "abc").putString("institution_keywords", " , ").commit()
        // Unparsable digits give the default 7, blank keywords give the default list, and 2 is
        // raised to the lower bound 4.
        assertEquals(7, prefs.analyzerSettings().neighborDigits)
        assertEquals(AnalyzerSettings.DEFAULT_KEYWORDS, prefs.analyzerSettings().institutionKeywords)
        prefs.sp.edit().putString("neighbor_digits", "2").commit()
        assertEquals(4, prefs.analyzerSettings().neighborDigits)
    }
}
