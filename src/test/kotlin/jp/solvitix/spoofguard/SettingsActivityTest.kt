/*
 * Runs the settings screen under Robolectric and checks two things: it exposes every key that
 * Prefs reads, and an edit made there is seen at once by a separate Prefs instance reading the
 * same stored values.
 */
package jp.solvitix.spoofguard

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun editsWhatPrefsReads() {
        // setup() takes the activity through create, start and resume, so its single preference
        // fragment is attached before lookup.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        val prefs = Prefs(activity)
        // the screen's defaults are Prefs' own
        assertEquals(AnalyzerSettings(), prefs.analyzerSettings())
        for (key in listOf("own_number", "neighbor_enabled", "neighbor_digits", "international_mode", "hidden_mode", "warn_050",
            "inbound_warn", "institution_auto", "institution_keywords", "contact_monitor", "overlay_enabled",
            "action_low", "action_medium", "action_high"))
            assertNotNull(key, fragment.findPreference(key))

        // The click toggles the switch from its default on state, and the stored false reaches
        // warnIp050.
        fragment.findPreference<SwitchPreferenceCompat>("warn_050")!!.performClick()
        assertEquals(false, prefs.analyzerSettings().warnIp050)
        // Setting a ListPreference value persists it straight away, so analyzerSettings and
        // actionFor parse the new strings without reopening the screen.
        fragment.findPreference<ListPreference>("hidden_mode")!!.value = "STRICT"
        assertEquals(RuleMode.STRICT, prefs.analyzerSettings().hiddenMode)
        fragment.findPreference<ListPreference>("action_high")!!.value = "SILENCE_WARN"
        assertEquals(Action.SILENCE_WARN, prefs.actionFor(Risk.HIGH))
    }
}
