/*
 * Holds every setting SpoofAnalyzer's judgement reads apart from the call itself and the contacts.
 * Each field has a default, so AnalyzerSettings() alone is a complete setting set, and Prefs
 * overrides it from stored values.
 */
package jp.solvitix.spoofguard

/** SpoofAnalyzer の判定設定。Prefs が保存値から組み立てる。 */
data class AnalyzerSettings(
    val ownNumber: String = "",
    val neighborDigits: Int = 7,
    val neighborEnabled: Boolean = true,
    val internationalMode: RuleMode = RuleMode.WARN,
    val hiddenMode: RuleMode = RuleMode.WARN,
    val warnIp050: Boolean = true,
    val blocklist: Set<String> = emptySet(),
    val allowlist: Set<String> = emptySet(),
    val contactNever: Set<String> = emptySet(),
    val contactWarn: Set<String> = emptySet(),
    val contactOk: Set<String> = emptySet(),
    val institutionAuto: Boolean = true,
    val institutionKeywords: List<String> = DEFAULT_KEYWORDS,
    val inboundNumberWarn: Boolean = true,
) {
    /**
     * DEFAULT_KEYWORDS is also what SettingsActivity writes into an unset keyword field, one
     * keyword per line.
     */
    companion object {
        /** なりすましで名乗られやすい公的機関・金融機関などの名前。 */
        val DEFAULT_KEYWORDS = listOf(
            "警察", "裁判所", "検察", "役所", "役場", "税務署", "年金", "保健所", "消費生活センター",
            "銀行", "信用金庫", "信金", "郵便局", "ゆうちょ", "証券", "保険", "カード", "NTT",
        )
    }
}
