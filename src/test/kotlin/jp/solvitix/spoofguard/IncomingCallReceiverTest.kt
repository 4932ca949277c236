/*
 * Sends PHONE_STATE broadcasts to the app and checks what follows: the log entry, the notification
 * and the overlay banner. The @Before step gives every call a contact listed in contactNever. It
 * also grants the contacts and notification permissions and allows overlays. Each test therefore
 * varies only the answer-calls permission, the screening role and the contact_monitor setting.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [IncomingCallReceiverTest.EndingTelecom::class])
class IncomingCallReceiverTest {

    /** Telecom's part: the ringing call ends when the app asks. */
    @Implements(TelecomManager::class)
    class EndingTelecom : ShadowTelecomManager() {
        /**
         * Telecom here reports every endCall as done, so whether a call is blocked depends only on
         * the ANSWER_PHONE_CALLS check.
         */
        @Implementation
        override fun endCall() = true
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * These are getters, so each read sees the current notifications and the views attached to the
     * window manager at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val banners get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Before
    fun contacts() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        for ((name, number) in listOf("田中" to "03-2222-0001", "鈴木" to "03-2222-0002", "佐藤" to "03-2222-0003"))
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number)
            })
        prefs.contactNever = setOf("0322220001", "0322220002", "0322220003")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Idling the main looper lets the receiver run before the caller asserts. The number extra may
     * be null, as it is for OFFHOOK.
     */
    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun neverContactIsEndedOrElseWarned() {
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        // With the answer-calls permission the never contact's call is ended. The result is one
        // HIGH BLOCK entry under the normalized number, a notification whose title shows the name
        // and number, and no banner.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "03-2222-0001")
        val blocked = CallLogStore.all(app).single()
        assertEquals(listOf("0322220001", Risk.HIGH, Action.BLOCK), listOf(blocked.number, blocked.risk, blocked.action))
        assertTrue(shadowOf(notifications.single()).contentTitle.contains("田中（0322220001）"))
        assertEquals(0, banners.size)

        shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        // Without that permission the block becomes a WARN. The log entry gains a closing reason
        // that says so, and a banner appears whose second child starts with the name and number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+81 3 2222 0002")
        val warned = CallLogStore.all(app).first()
        assertEquals(Action.WARN, warned.action)
        assertEquals("（この端末では自動拒否できなかったため、警告のみ行いました）", warned.reasons.last())
        val banner = banners.single() as ViewGroup
        assertTrue((banner.getChildAt(1) as TextView).text.startsWith("鈴木（0322220002）"))
        // OFFHOOK takes the banner down.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(0, banners.size)
    }

    @Test
    fun otherNumbersAreLeftToTheScreeningRoleAndContactsToTheSetting() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        // While the app holds the screening role, this non-contact 050 call is not handled from
        // the broadcast, so nothing is logged.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "050-2222-0004")
        assertEquals(0, CallLogStore.all(app).size)
        shadowOf(app.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_CALL_SCREENING)
        // Without the role the broadcast path judges the call itself and logs it as LOW.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "050-2222-0005")
        assertEquals(Risk.LOW, CallLogStore.all(app).single().risk)

        // With contact_monitor off, a never contact's call is not handled either, so the count
        // stays at 1.
        prefs.sp.edit().putBoolean("contact_monitor", false).commit()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "03-2222-0003")
        assertEquals(1, CallLogStore.all(app).size)
    }
}
