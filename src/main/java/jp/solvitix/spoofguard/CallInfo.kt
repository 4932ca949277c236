package jp.solvitix.spoofguard

/** 通話から取得した情報をひとまとめに。 */
data class CallInfo(
    val rawNumber: String?,
    val hidden: Boolean = false,
    val verification: Int = 0
)
