/*
 * Drives ContactGuardActivity through its empty state, its contact list with automatic flags,
 * search, and the per-contact mode dialog. It then checks that the chosen mode reaches Prefs and
 * SpoofAnalyzer.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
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
class ContactGuardActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(ContactGuardActivity::class.java, Intent(app, ContactGuardActivity::class.java)).setup().get()

    /**
     * Renders each row as "text1 / text2": the name with its normalized number, then the mode or
     * the automatic flag.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { i ->
        list.adapter.getView(i, null, list).let {
            it.findViewById<TextView>(android.R.id.text1).text.toString() + " / " + it.findViewById<TextView>(android.R.id.text2).text
        }
    }

    @Test
    fun withoutPermissionTheHomeScreenIsNamed() {
        // Without the contacts permission, the empty view says where to grant it.
        assertEquals("連絡先の許可がありません。ホーム画面の「許可する」から許可してください。",
            open().findViewById<TextView>(R.id.empty).text)
    }

    @Test
    fun listsSearchesAndSetsModes() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        // The set holds a second あおい with the same number written another way, and a contact with
        // no number; neither gets a row of its own.
        for ((name, number) in listOf("あおい" to "090-4444-0001", "かえで" to "0120-444-001", "さくら銀行" to "03-4444-0001",
            "あおい（仕事）" to "+8190-4444-0001", "なし" to ""))
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number)
            })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.list)
        // かえで is flagged for its 0120 number band and さくら銀行 for the 銀行 keyword; あおい matches
        // neither.
        assertEquals(listOf(
            "かえで　0120444001 / ⚠ 自動：受信専用の番号帯 → 着信時に注意喚起",
            "さくら銀行　0344440001 / ⚠ 自動：公的機関・金融機関らしい名前 → 着信時に注意喚起",
            "あおい　09044440001 / 通常",
        ), rows(list))

        val search = activity.findViewById<EditText>(R.id.search)
        // Search matches names, and for 090-4444 it matches the number despite the dashes.
        search.setText("銀行")
        assertEquals(1, list.adapter.count)
        search.setText("090-4444")
        assertEquals(listOf("あおい　09044440001 / 通常"), rows(list))

        shadowOf(list).performItemClick(0)
        val modes = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Item 3 of the mode dialog puts the contact in contactNever, which makes the analyzer
        // rate the number HIGH.
        modes.performItemClick(null, 3, 3)
        val prefs = Prefs(app)
        assertEquals(setOf("09044440001"), prefs.contactNever)
        assertEquals(Risk.HIGH, SpoofAnalyzer.analyze(CallInfo("09044440001"), prefs.analyzerSettings(), AndroidContactOracle(app)).risk)

        shadowOf(list).performItemClick(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // After item 1 the number sits only in contactOk, and its row shows that automatic judging
        // is off.
        assertEquals(Triple(emptySet<String>(), emptySet<String>(), setOf("09044440001")),
            Triple(prefs.contactNever, prefs.contactWarn, prefs.contactOk))
        assertEquals(listOf("あおい　09044440001 / 通常（自動判定オフ）"), rows(list))
    }
}
