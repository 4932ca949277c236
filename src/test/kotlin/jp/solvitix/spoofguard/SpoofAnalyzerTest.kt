/*
 * Exercises SpoofAnalyzer.analyze through judge, which wraps a raw number, a hidden flag and a
 * verification status into CallInfo, with default settings and no contacts unless given. The tests
 * pin exact risks, scores and reason texts for hidden callers, block and allow lists, the own
 * number, malformed and foreign numbers, neighbouring numbers, 050 numbers, verification and saved
 * contacts. A changed weight or branch therefore shows up here.
 */
package jp.solvitix.spoofguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpoofAnalyzerTest {

    /** Contacts keyed by normalized number. */
    private fun contacts(vararg c: Pair<String, String>) = object : ContactOracle {
        override fun nameOf(normalized: String) = c.firstOrNull { it.first == normalized }?.second
        override fun nameByTail(tail: String) = c.firstOrNull { it.first.endsWith(tail) }?.second
    }

    private fun judge(raw: String?, s: AnalyzerSettings = AnalyzerSettings(), verification: Int = 0,
                      hidden: Boolean = false, oracle: ContactOracle = ContactOracle.None) =
        SpoofAnalyzer.analyze(CallInfo(raw, hidden, verification), s, oracle)

    @Test
    fun hiddenCallersFollowHiddenMode() {
        assertEquals(Risk.SAFE, judge(null, AnalyzerSettings(hiddenMode = RuleMode.OFF)).risk)
        // A number marked hidden is still judged as hidden, LOW under default settings.
        assertEquals(Risk.LOW, judge("09012345678", hidden = true).risk)
        val strict = judge("", AnalyzerSettings(hiddenMode = RuleMode.STRICT, blocklist = setOf("")))
        assertEquals(Risk.HIGH to 80, strict.risk to strict.score)
    }

    @Test
    fun listsComeFirstAndMatchAnyFormat() {
        // The lists hold other spellings: 090-1111-2222 and +8190 1111 2222 both normalize to
        // 09011112222, so the blocklist hit gives HIGH at 100.
        val s = AnalyzerSettings(blocklist = setOf("090-1111-2222"), allowlist = setOf("+819011112222", "0312345"))
        assertEquals(Risk.HIGH to 100, judge("+8190 1111 2222", s).let { it.risk to it.score })
        // allowlisted, although the number is not a valid Japanese one
        assertEquals(Risk.SAFE, judge("0312345", s).risk)
    }

    @Test
    fun ownNumberAndInvalidFormatsAreHigh() {
        val own = judge("+819012345678", AnalyzerSettings(ownNumber = "090-1234-5678"))
        assertEquals(Risk.HIGH, own.risk)
        assertTrue(own.reasons[0].contains("自己番号"))
        assertEquals(Risk.HIGH, judge("031234567").risk)
        // Even with international checks off, +1234 is too short and counts as invalid at 75, the
        // same score the malformed 031234567 keeps after a passed verification.
        val intl = judge("+1234", AnalyzerSettings(internationalMode = RuleMode.OFF))
        assertEquals(Risk.HIGH to 75, intl.risk to intl.score)
        // FAILED + own + invalid exceeds 100 and is clamped
        assertEquals(100, judge("0901234", AnalyzerSettings(ownNumber = "0901234"), Verification.FAILED).score)
    }

    @Test
    fun internationalByModeAndContactTail() {
        val n = "+14155552671"
        assertEquals(Risk.SAFE, judge(n, AnalyzerSettings(internationalMode = RuleMode.OFF)).risk)
        val warn = judge(n)
        assertEquals(Risk.MEDIUM to 45, warn.risk to warn.score)
        assertTrue(warn.reasons[0].contains("+1"))
        assertEquals(Risk.HIGH, judge(n, AnalyzerSettings(internationalMode = RuleMode.STRICT)).risk)
        // The foreign number and the saved 09155552671 share the trailing digits 55552671, so the
        // tail match makes it HIGH and names the contact.
        val tail = judge(n, oracle = contacts("09155552671" to "母"))
        assertEquals(Risk.HIGH, tail.risk)
        assertTrue(tail.reasons[0].contains("母"))
    }

    @Test
    fun neighbourDigitsAnd050() {
        // 0312345678 and 0312349999 share the first six digits, 031234, and differ at the seventh,
        // so a neighbour width of 6 flags MEDIUM at 45 while 7 does not.
        val own = AnalyzerSettings(ownNumber = "0312349999", neighborDigits = 6)
        assertEquals(Risk.MEDIUM to 45, judge("0312345678", own).let { it.risk to it.score })
        assertEquals(Risk.SAFE, judge("0312345678", own.copy(neighborDigits = 7)).risk)
        assertEquals(Risk.SAFE, judge("0312345678", own.copy(neighborEnabled = false)).risk)
        assertEquals(Risk.LOW, judge("05012345678").risk)
        assertEquals(Risk.SAFE, judge("05012345678", AnalyzerSettings(warnIp050 = false)).risk)
    }

    @Test
    fun verificationFailsHighAndPassLowersOnlyWeakSignals() {
        assertEquals(Risk.HIGH, judge("09012345678", verification = Verification.FAILED).risk)
        // A passed verification lowers that same neighbour hit from 45 to 30, LOW, and appends its
        // note as the last reason.
        val passed = judge("0312345678", AnalyzerSettings(ownNumber = "0312349999", neighborDigits = 6), Verification.PASSED)
        assertEquals(Risk.LOW to 30, passed.risk to passed.score)
        assertEquals("（発信者認証は成功）", passed.reasons.last())
        assertEquals(75, judge("031234567", verification = Verification.PASSED).score)
    }

    @Test
    fun contactBranch() {
        // Keys are normalized numbers; the 0120 entry is an inbound-only number and the third name
        // is one the institution check reacts to.
        val c = contacts("0312345678" to "田中", "0120123456" to "サポート", "0311112222" to "みどり銀行")
        val plain = judge("03-1234-5678", oracle = c)
        assertEquals(Verdict(Risk.SAFE, 0, listOf("連絡先「田中」"), "0312345678", "田中"), plain)
        // registered numbers skip the format checks
        assertEquals(Risk.SAFE, judge("0312345678", AnalyzerSettings(neighborDigits = 4, ownNumber = "0312340000"), oracle = c).risk)

        // contactNever is matched after normalization, so +81312345678 hits the 0312345678
        // contact: HIGH, the name is kept, and the last reason holds the かけ直して text.
        val never = judge("0312345678", AnalyzerSettings(contactNever = setOf("+81312345678")), oracle = c)
        assertEquals(Risk.HIGH, never.risk)
        assertEquals("田中", never.contactName)
        assertTrue(never.reasons.last().contains("かけ直して"))
        assertEquals(Risk.HIGH, judge("0312345678", verification = Verification.FAILED, oracle = c).risk)
        assertEquals(Risk.LOW to 25, judge("0312345678", AnalyzerSettings(contactWarn = setOf("0312345678")), oracle = c)
            .let { it.risk to it.score })

        // A saved 0120 number still warns at MEDIUM unless inboundNumberWarn is off.
        assertEquals(Risk.MEDIUM, judge("0120123456", oracle = c).risk)
        assertEquals(Risk.SAFE, judge("0120123456", AnalyzerSettings(inboundNumberWarn = false), oracle = c).risk)

        assertEquals(Risk.LOW, judge("0311112222", oracle = c).risk)
        assertEquals(Risk.SAFE, judge("0311112222", AnalyzerSettings(institutionAuto = false), oracle = c).risk)
        assertEquals(Risk.SAFE, judge("0311112222", AnalyzerSettings(contactOk = setOf("0311112222")), oracle = c).risk)
        // Adding contactWarn keeps the score at 25, as with contactWarn alone, so the two signals
        // do not add up.
        val both = judge("0311112222", AnalyzerSettings(contactWarn = setOf("0311112222")), oracle = c)
        assertEquals(25, both.score)
    }
}
