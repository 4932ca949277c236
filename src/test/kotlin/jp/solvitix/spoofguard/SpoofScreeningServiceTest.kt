/*
 * Drives SpoofScreeningService end to end through the Telecom binder interface. Each screen call
 * binds a fresh service, sends one ringing call and returns the first response reported to the
 * adapter. Prefs written between calls shape the verdict. The tests then check the response flags,
 * CallLogStore entries, posted notifications and overlay views.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import android.view.WindowManager
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpoofScreeningServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * Both are getters, so each read shows the notifications and overlay views present at that
     * moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val banners get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Runs before each test; one test later denies notifications to check that nothing is posted.
     */
    @Before
    fun allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Telecom's part: binds the service, hands it the call and returns its first response. */
    private fun screen(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING,
                       presentation: Int = TelecomManager.PRESENTATION_ALLOWED): CallScreeningService.CallResponse {
        val binder = Robolectric.buildService(SpoofScreeningService::class.java).create().get()
            .onBind(Intent(CallScreeningService.SERVICE_INTERFACE))
        val responses = mutableListOf<CallScreeningService.ParcelableCallResponse?>()
        val adapter = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(id: String, c: ComponentName, r: CallScreeningService.ParcelableCallResponse?) {
                responses += r
            }
        }
        // Every call is ringing and NOT_VERIFIED, so verification never shifts the verdict; a null
        // number leaves the handle unset.
        val call = ParcelableCall.ParcelableCallBuilder().setId("call").setState(Call.STATE_RINGING)
            .setHandle(number?.let { Uri.fromParts("tel", it, null) }).setHandlePresentation(presentation)
            .setCallDirection(direction).setCallerNumberVerificationStatus(Verification.NOT_VERIFIED)
            .setConferenceableCallIds(emptyList()).createParcelableCall()
        ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, call)
        // Idling the main looper lets work posted there finish, so the response, log entry,
        // notification and banner exist before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        return responses.first()!!.toCallResponse()
    }

    private fun CallScreeningService.CallResponse.flags() =
        listOf(disallowCall, rejectCall, silenceCall, skipCallLog, skipNotification)

    @Test
    fun highRiskCallIsRejectedLoggedAndNotified() {
        prefs.sp.edit().putString("own_number", "090-1111-0001").commit()
        // The own number gives HIGH and BLOCK: disallowed, rejected and kept from notifications
        // but not from the system call log. The app logs it and posts a notification without a
        // banner.
        assertEquals(listOf(true, true, false, false, true), screen("+819011110001").flags())
        val e = CallLogStore.all(app).single()
        assertEquals(listOf("09011110001", Risk.HIGH, Action.BLOCK), listOf(e.number, e.risk, e.action))
        assertTrue(e.reasons[0].contains("自己番号"))
        assertTrue(shadowOf(notifications.single()).contentTitle.contains("09011110001"))
        assertEquals(0, banners.size)
    }

    @Test
    fun warnedCallsRingOrAreSilencedUnderOneBanner() {
        // The foreign number is MEDIUM, whose default SILENCE_WARN only silences; the 050 number
        // is LOW, and WARN lets it ring untouched.
        assertEquals(listOf(false, false, true, false, false), screen("+14155550102").flags())
        assertEquals(listOf(false, false, false, false, false), screen("050-1111-0003").flags())
        // CallLogStore.all lists the newest entry first.
        assertEquals(listOf(Action.WARN, Action.SILENCE_WARN), CallLogStore.all(app).map { it.action })
        assertEquals(2, notifications.size)
        // Both warnings notify but share one banner, which is gone once 61 seconds have passed.
        assertEquals(1, banners.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(0, banners.size)
    }

    @Test
    fun safeOutgoingHiddenAndRepeatedCalls() {
        assertEquals(listOf(false, false, false, false, false), screen("090-1111-0004").flags())
        prefs.blocklist = setOf("09011110005")
        // Outgoing calls go through even to a blocklisted number, and neither they nor safe calls
        // are logged.
        assertEquals(false, screen("09011110005", Call.Details.DIRECTION_OUTGOING).disallowCall)
        assertEquals(emptyList<LogEntry>(), CallLogStore.all(app))

        prefs.sp.edit().putString("hidden_mode", "STRICT").commit()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, screen(null, presentation = TelecomManager.PRESENTATION_RESTRICTED).disallowCall)
        assertEquals("非通知", CallLogStore.all(app).single().number)
        assertEquals(0, notifications.size)

        // The first call from the blocklisted number is disallowed; an immediate repeat is let
        // through and adds no log entry, leaving the hidden call and the first block.
        assertEquals(true, screen("09011110005").disallowCall)
        assertEquals(false, screen("09011110005").disallowCall)
        assertEquals(2, CallLogStore.all(app).size)
    }
}
