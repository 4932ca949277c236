/*
 * Hosts a PreferenceFragmentCompat built from R.xml.settings in the content area. The preference
 * library stores each edit under the keys Prefs reads, so nothing in this class saves values.
 */
package jp.solvitix.spoofguard

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

/** 設定画面。R.xml.settings のキーを Prefs が読む。 */
class SettingsActivity : AppCompatActivity() {

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
            // Unset keywords mean Prefs' defaults: show those for editing.
            findPreference<EditTextPreference>("institution_keywords")?.apply {
                // Assigning text also stores it, so once this screen has opened, the keyword key
                // holds the defaults, one per line, instead of being unset.
                if (text == null) text = AnalyzerSettings.DEFAULT_KEYWORDS.joinToString("\n")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "設定"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After a recreation the fragment manager restores the fragment on its own, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the up arrow finishes, but every item is reported as handled.
        if (item.itemId == android.R.id.home) finish()
        return true
    }
}
