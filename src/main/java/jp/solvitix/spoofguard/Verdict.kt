package jp.solvitix.spoofguard

/** 判定結果。連絡先に登録済みの番号なら contactName にその名前を持つ。 */
data class Verdict(
    val risk: Risk,
    val score: Int,
    val reasons: List<String>,
    val normalized: String,
    val contactName: String? = null,
)
