/*
 * Checks the home screen: the trial verdict text, and the status and statistics lines as the
 * screening role and the log change. It also checks that each button starts the right screen or
 * request.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.app.role.RoleManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built per test instance, before the test body changes the role or the log.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    @Test
    fun typedNumberShowsItsVerdict() {
        click(R.id.btnTest)
        assertEquals("番号を入力してください", text(R.id.txtTestResult))
        activity.findViewById<EditText>(R.id.editTest).setText("050-1234-5678")
        click(R.id.btnTest)
        // The actual text is passed as the failure message, so a mismatch shows what was printed.
        assertTrue(text(R.id.txtTestResult), text(R.id.txtTestResult).startsWith("注意（20点）\n・050 IP電話"))
    }

    @Test
    fun statusFollowsTheRoleAndTheLog() {
        assertTrue(text(R.id.txtStatus).contains("無効"))
        assertEquals("判定 0 件　拒否 0 件　警告 0 件", text(R.id.txtStats))
        shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        CallLogStore.add(activity, LogEntry(1, "1", Risk.HIGH, Action.BLOCK, emptyList()))
        CallLogStore.add(activity, LogEntry(2, "2", Risk.LOW, Action.WARN, emptyList()))
        // Statuses are read on resume, so a fresh activity is built to see the held role and the
        // two entries, one BLOCK and one WARN.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let {
            assertTrue(it.findViewById<TextView>(R.id.txtStatus).text.contains("有効"))
            assertEquals("判定 2 件　拒否 1 件　警告 1 件", it.findViewById<TextView>(R.id.txtStats).text.toString())
        }
    }

    @Test
    fun buttonsStartTheirScreensAndRequests() {
        val shadow = shadowOf(activity)
        for ((id, cls) in listOf(R.id.btnSettings to SettingsActivity::class.java, R.id.btnHistory to HistoryActivity::class.java,
            R.id.btnLists to ListsActivity::class.java, R.id.btnContactGuard to ContactGuardActivity::class.java)) {
            click(id)
            // nextStartedActivity takes started intents in order, so each click is matched with
            // its own intent.
            assertEquals(cls.name, shadow.nextStartedActivity.component!!.className)
        }
        click(R.id.btnOverlay)
        shadow.nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            // The package name is written out here, so renaming the application id changes this
            // expectation.
            assertEquals("package:jp.solvitix.spoofguard", it.dataString)
        }
        click(R.id.btnEnable)
        // The role request goes through startActivityForResult, so it appears in the for-result
        // queue and not in nextStartedActivity.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadow.nextStartedActivityForResult.intent.action)
        click(R.id.btnPerms)
        assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ANSWER_PHONE_CALLS))
    }
}
