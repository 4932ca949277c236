/*
 * Exercises CallLogStore: newest-first ordering, the 300-entry cap, clearing, and stored text it
 * cannot read.
 */
package jp.solvitix.spoofguard

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallLogStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * LogEntry is compared by value, so entries read back from storage must equal freshly built
     * ones.
     */
    private fun entry(i: Int) = LogEntry(i.toLong(), "$i", Risk.MEDIUM, Action.SILENCE_WARN, listOf("a$i", "b"))

    @Test
    fun newestFirstAndCapped() {
        CallLogStore.add(app, entry(1))
        CallLogStore.add(app, entry(2))
        assertEquals(listOf(entry(2), entry(1)), CallLogStore.all(app))
        // After 301 adds the oldest entry, entry 1, has been dropped, leaving 301 newest and 2
        // oldest.
        for (i in 3..301) CallLogStore.add(app, entry(i))
        val all = CallLogStore.all(app)
        assertEquals(300, all.size)
        assertEquals("301" to "2", all.first().number to all.last().number)
        CallLogStore.clear(app)
        assertEquals(emptyList<LogEntry>(), CallLogStore.all(app))
    }

    @Test
    fun corruptTextIsSkipped() {
        val sp = app.getSharedPreferences("call_log", Context.MODE_PRIVATE)
        // Writes straight to the store's preferences file and key to plant text that cannot be
        // read.
        sp.edit().putString("entries", "not json").commit()
        assertEquals(emptyList<LogEntry>(), CallLogStore.all(app))
        CallLogStore.add(app, entry(1))
        assertEquals(listOf(entry(1)), CallLogStore.all(app))

        // The first entry's risk UNKNOWN is no Risk constant, so only that entry is skipped and
        // the valid one survives.
        sp.edit().putString("entries", """[{"t":1,"n":"x","r":"UNKNOWN","a":"WARN","why":[]},""" +
            """{"t":2,"n":"y","r":"LOW","a":"WARN","why":["r"]}]""").commit()
        assertEquals(listOf(LogEntry(2, "y", Risk.LOW, Action.WARN, listOf("r"))), CallLogStore.all(app))
    }
}
