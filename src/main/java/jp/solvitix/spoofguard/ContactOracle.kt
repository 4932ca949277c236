package jp.solvitix.spoofguard

/**
 * 番号から連絡先の登録名を引くための抽象。
 */
interface ContactOracle {
    /** 正規化済みの番号から登録名。未登録なら null。 */
    fun nameOf(normalized: String): String?

    /** 番号の末尾から登録名を逆引き。見つからなければ null。 */
    fun nameByTail(tail: String): String?

    /** 常に null を返すノーオペ実装。 */
    object None : ContactOracle {
        // Every lookup misses, so callers treat every number as unregistered.
        override fun nameOf(normalized: String) = null

        override fun nameByTail(tail: String) = null
    }
}
