package jp.solvitix.spoofguard

import android.os.SystemClock

/**
 * 同一着信の重複処理を抑止する。着信スクリーニングと PHONE_STATE の受信は同じ着信を
 * それぞれ受け取るため、先に claim した側だけが処理する。
 */
object CallDedup {
    private const val WINDOW_MS = 10_000L
    private val claimed = HashMap<String, Long>()

    /** true the first time a number is claimed; false for the same number within WINDOW_MS. */
    @Synchronized
    fun claim(number: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        claimed.values.removeAll { now - it >= WINDOW_MS }
        return claimed.putIfAbsent(NumberUtil.listKey(number), now) == null
    }
}
