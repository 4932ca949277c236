/*
 * Keeps a call log as one JSON array string in private shared preferences, newest entry first and
 * capped at MAX. add reads the stored array, puts the new entry in front and rewrites the whole
 * string; all parses it back and clear deletes it.
 */
package jp.solvitix.spoofguard

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CallLogStore {
    private const val FILE = "call_log"
    private const val KEY = "entries"
    private const val MAX = 300

    /**
     * Synchronized so the read-then-rewrite steps of two concurrent adds cannot interleave.
     */
    @Synchronized
    fun add(ctx: Context, e: LogEntry) {
        val old = raw(ctx)
        // Keeps at most MAX-1 old entries, so with 300 stored the oldest is dropped and 300
        // remain.
        val arr = JSONArray().apply {
            put(JSONObject().apply {
                put("t", e.time)
                put("n", e.number)
                put("r", e.risk.name)
                put("a", e.action.name)
                put("why", JSONArray(e.reasons))
            })
            // 上限MAX件に抑えて末尾を捨てる
            for (i in 0 until minOf(old.length(), MAX - 1)) put(old.get(i))
        }
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    fun all(ctx: Context): List<LogEntry> {
        val arr = raw(ctx)
        val out = mutableListOf<LogEntry>()
        for (i in 0 until arr.length()) {
            // An entry that fails to parse, such as one with an unknown Risk name, is skipped.
            runCatching {
                val o = arr.getJSONObject(i)
                val rs = o.getJSONArray("why")
                out += LogEntry(
                    o.getLong("t"),
                    o.getString("n"),
                    Risk.valueOf(o.getString("r")),
                    Action.valueOf(o.getString("a")),
                    (0 until rs.length()).map { j -> rs.getString(j) }
                )
            }
        }
        return out
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    /**
     * A missing key reads as "[]", and unparsable text also gives an empty array.
     */
    private fun raw(ctx: Context): JSONArray =
        runCatching { JSONArray(ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, "[]")) }.getOrElse { JSONArray() }
}
