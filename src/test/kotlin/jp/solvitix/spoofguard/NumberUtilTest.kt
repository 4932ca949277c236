/*
 * Checks the number helpers the analyzer and lists rely on. Every spelling of one Japanese mobile
 * number collapses to one domestic form. Japanese validity depends on a length set for each
 * prefix, and international numbers are checked by digit count and split into a country code.
 */
package jp.solvitix.spoofguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NumberUtilTest {

    @Test
    fun normalizeAndKeyJoinEveryFormatOfOneNumber() {
        // Covers +81 with and without the trunk zero, dashes, spaces and the 010 81 dialing form;
        // the raw string is the assertion message, so a failure names its input.
        for (raw in listOf("+819012345678", "09012345678", "090-1234-5678", "+8190-1234-5678", "+81090 1234 5678", "01081 90 1234 5678"))
            assertEquals(raw, "09012345678", NumberUtil.normalize(raw))
        assertEquals("", NumberUtil.normalize(null))
        assertEquals("", NumberUtil.normalize("  "))
        // Non-Japanese numbers keep their plus sign, while listKey drops it.
        assertEquals("+14155552671", NumberUtil.normalize("+1 (415) 555-2671"))
        assertEquals("14155552671", NumberUtil.listKey("+1 415 555 2671"))
        assertEquals("5678", NumberUtil.tail("090-1234-5678", 4))
        assertEquals("123", NumberUtil.tail("123", 9))
    }

    @Test
    fun japaneseLengthsFollowTheNumberType() {
        for (ok in listOf("0120123456", "0570123456", "08001234567", "09012345678", "05012345678", "02012345678", "0312345678"))
            assertTrue(ok, NumberUtil.isValidJapanese(ok))
        // Each of these is one digit off for its prefix, starts with 00, is too short or empty, or
        // contains dashes, which isValidJapanese does not strip.
        for (bad in listOf("012012345", "0800123456", "0901234567", "031234567", "0012345678", "0", "", "03-1234-5678"))
            assertFalse(bad, NumberUtil.isValidJapanese(bad))
        assertTrue(NumberUtil.isInboundOnly("0120123456"))
        assertFalse(NumberUtil.isInboundOnly("0312345678"))
    }

    @Test
    fun internationalDigitsAndCountryCodes() {
        assertTrue(NumberUtil.isPlausibleInternational("+14155552671"))
        // +1234567 has seven digits and the next one has sixteen, so both fall outside the
        // accepted digit count.
        assertFalse(NumberUtil.isPlausibleInternational("+1234567"))
        assertFalse(NumberUtil.isPlausibleInternational("+1234567890123456"))
        assertFalse(NumberUtil.isPlausibleInternational("+"))
        assertEquals("+1", NumberUtil.countryCode("+14155552671"))
        assertEquals("+86", NumberUtil.countryCode("+8613812345678"))
        assertEquals("+44", NumberUtil.countryCode("+442071234567"))
        assertEquals("+999", NumberUtil.countryCode("+999123456"))
    }
}
