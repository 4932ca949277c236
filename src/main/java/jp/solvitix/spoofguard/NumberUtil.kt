package jp.solvitix.spoofguard

/** Normalizes and classifies phone numbers (JP-centric). Stateless, pure functions. */
object NumberUtil {

    /** "+819012345678" / "09012345678" / "090-1234-5678" / "+8190-1234-5678" → "09012345678". */
    fun normalize(raw: String?): String {
        // Null or blank input yields an empty string, which matches none of the prefix checks
        // below.
        if (raw.isNullOrBlank()) return ""
        var s = raw.filter { it.isDigit() || it == '+' }
        // International access code "010" ahead of the country code becomes "+" ("01081..." → "+81...").
        if (s.startsWith("010")) s = "+" + s.removePrefix("010")
        // The trunk zero is trimmed so the result has exactly one leading 0: "+81090..." and
        // "+8190..." both become "090...".
        if (s.startsWith("+81")) s = "0" + s.removePrefix("+81").trimStart('0')
        return s
    }

    /** Lookup key so differently-formatted copies of one number resolve to the same entry.
     * Digits-only: "+8190-1234-5678", "+819012345678", and "09012345678" all key identically. */
    fun listKey(n: String): String = normalize(n).filter { it.isDigit() }

    fun isInternational(n: String) = n.startsWith("+")

    /** Service prefixes (free dial, navi dial, etc.) used by numbers that normally only receive calls. */
    fun isInboundOnly(n: String): Boolean =
        listOf("0120", "0800", "0570", "0990", "0180").any { n.startsWith(it) }

    /**
     * Counts digits only, and returns all of them when there are fewer than k:
     * tail("090-1234-5678", 4) → "5678".
     */
    fun tail(n: String, k: Int) = n.filter { it.isDigit() }.takeLast(k)

    /** Longest known calling code the number starts with, else its first three digits, as "+cc". */
    fun countryCode(n: String): String {
        val d = n.removePrefix("+")
        val known = listOf(
            "1", "7", "20", "27", "30", "31", "32", "33", "34", "36", "39",
            "40", "41", "43", "44", "45", "46", "47", "48", "49", "51", "52", "53", "54", "55", "56", "57", "58",
            "60", "61", "62", "63", "64", "65", "66", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98",
        )
        // Longest match wins. An unlisted code falls back to three digits: "+999123..." → "+999".
        val cc = known.filter { d.startsWith(it) }.maxByOrNull { it.length } ?: d.take(3)
        return "+$cc"
    }

    /** Digits only (after an optional "+") and 8 to 15 digits long. */
    fun isPlausibleInternational(n: String): Boolean {
        val d = n.removePrefix("+")
        // An empty or "+"-only string has length 0, so it fails here even though all() is true.
        return d.all { it.isDigit() } && d.length in 8..15
    }

    /** Checks a domestic JP number's digit count against its type (service, mobile/IP, M2M, fixed line). */
    fun isValidJapanese(n: String): Boolean {
        if (!n.all { it.isDigit() } || !n.startsWith("0") || n.startsWith("00")) return false
        // Branches are checked in order. Each length test runs before n[1] is read, so a
        // one-character "0" never indexes past its end.
        return when {
            n.startsWith("0120") || n.startsWith("0570") || n.startsWith("0990") -> n.length == 10
            n.startsWith("0800") -> n.length == 11
            Regex("0[5-9]0\\d*").matches(n) -> n.length == 11
            n.startsWith("020") -> n.length == 11
            else -> n.length == 10 && n[1] in '1'..'9'
        }
    }
}
