/*
 * Covers the history screen: its empty text, how a logged verdict is drawn as a row, and the
 * detail dialog buttons. Those buttons add a number to the block list or the allow list. It also
 * covers clearing the log from the menu.
 */
package jp.solvitix.spoofguard

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(HistoryActivity::class.java, Intent(app, HistoryActivity::class.java)).setup().get()

    /**
     * Clicks a button of the newest dialog, then idles the main looper so work posted by the click
     * finishes before the asserts.
     */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rowsDetailsAndClearing() {
        assertEquals("まだ記録はありません", open().findViewById<TextView>(R.id.empty).text)

        CallLogStore.add(app, LogEntry(1, "09011112222", Risk.HIGH, Action.BLOCK, listOf("最初の理由", "次")))
        CallLogStore.add(app, LogEntry(2, "05011112222", Risk.LOW, Action.WARN, listOf("050")))
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.list)
        // Newest entries come first, so position 1 is the BLOCK entry that was added first.
        val row = list.adapter.getView(1, null, list)
        assertEquals("🔴 09011112222　拒否", row.findViewById<TextView>(android.R.id.text1).text)
        // A HIGH risk row starts with 🔴, and its second line ends with the entry's first reason.
        assertTrue(row.findViewById<TextView>(android.R.id.text2).text.endsWith("　最初の理由"))

        // The positive button on the 090 entry adds it to the blocklist, and the neutral button on
        // the 050 entry adds it to the allowlist.
        shadowOf(list).performItemClick(1)
        press(DialogInterface.BUTTON_POSITIVE)
        shadowOf(list).performItemClick(0)
        press(DialogInterface.BUTTON_NEUTRAL)
        val prefs = Prefs(app)
        assertEquals(setOf("09011112222") to setOf("05011112222"), prefs.blocklist to prefs.allowlist)

        // Menu item 1 asks before clearing; confirming empties both the store and the list on
        // screen.
        shadowOf(activity).clickMenuItem(1)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, CallLogStore.all(app).size + list.adapter.count)
    }
}
