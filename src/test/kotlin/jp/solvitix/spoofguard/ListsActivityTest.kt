/*
 * Uses the block and allow list screen the way a user would. It adds numbers through the add
 * dialog, switches tabs and deletes by tapping a row. It then checks the stored lists and the
 * analyzer's risk for listed numbers.
 */
package jp.solvitix.spoofguard

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for every test, so each test gets a freshly built
     * activity.
     */
    private val activity = Robolectric.buildActivity(ListsActivity::class.java, Intent(app, ListsActivity::class.java)).setup().get()
    private val list = activity.findViewById<ListView>(R.id.list)

    /**
     * Searches the view tree depth-first for the first EditText, and returns null if there is
     * none.
     */
    private fun editIn(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { editIn(g.getChildAt(it)) }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun add(input: String) {
        activity.findViewById<View>(R.id.btnAdd).performClick()
        editIn(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText(input)
        confirm()
    }

    /**
     * Analyzes without a contact oracle argument, so only the stored settings decide.
     */
    private fun judge(n: String) = SpoofAnalyzer.analyze(CallInfo(n), Prefs(app).analyzerSettings()).risk

    @Test
    fun tabsAddAndRemoveNumbers() {
        assertEquals("ブロックリスト", activity.title)
        add("+81 90-3333-4444")
        // Input with no digits is dropped, so the list still holds only the normalized first
        // number.
        add("--")
        assertEquals(listOf("09033334444"), Prefs(app).blocklist.toList())
        assertEquals(1, list.adapter.count)
        assertEquals(Risk.HIGH, judge("090-3333-4444"))

        activity.findViewById<View>(R.id.btnAllowTab).performClick()
        assertEquals("許可リスト", activity.title)
        assertEquals("登録した番号は判定せず常に着信します（タップで削除）", activity.findViewById<TextView>(R.id.hint).text)
        assertEquals(0, list.adapter.count)
        add("0312345")
        // An allowlisted number comes out SAFE.
        assertEquals(Risk.SAFE, judge("0312345"))

        // Tapping a row asks before removing. After confirming, the allow list is empty and the
        // block tab still shows its one number.
        shadowOf(list).performItemClick(0)
        confirm()
        assertEquals(emptySet<String>() to 0, Prefs(app).allowlist to list.adapter.count)
        activity.findViewById<View>(R.id.btnBlockTab).performClick()
        assertEquals(1, list.adapter.count)
    }
}
