/*
 * Checks CallDedup's ten-second window against Robolectric's clock.
 */
package jp.solvitix.spoofguard

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallDedupTest {

    @Test
    fun oneCallIsClaimedOnceWithinTheWindow() {
        assertTrue(CallDedup.claim("090-7000-0001"))
        // This is the same number written another way, so its key is already claimed.
        assertFalse(CallDedup.claim("+819070000001"))
        assertTrue(CallDedup.claim("09070000002"))
        // Idling the main looper moves SystemClock forward 11 s, past the 10 000 ms window, so the
        // first claim has expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(CallDedup.claim("09070000001"))
    }
}
