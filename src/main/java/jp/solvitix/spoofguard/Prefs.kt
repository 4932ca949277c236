/*
 * Reads user settings from the app's default SharedPreferences to build an AnalyzerSettings value
 * and per-risk actions, and reads and writes five string-set lists. Each getter reads the store
 * when called, so analyzerSettings() picks up list edits made through the setters. Missing or
 * malformed stored values fall back to built-in defaults instead of throwing.
 */
package jp.solvitix.spoofguard

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** Thin wrapper over SharedPreferences to assemble [AnalyzerSettings] and persist manual lists. */
class Prefs(ctx: Context) {
    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * The neighbor digit count is stored as a string, then parsed and clamped to 4..9: "12"
     * becomes 9 and "abc" becomes 7. Keywords are split on ASCII, ideographic and fullwidth commas
     * or newlines and then trimmed. If no nonblank keyword remains, DEFAULT_KEYWORDS is used.
     */
    fun analyzerSettings() = AnalyzerSettings(
        ownNumber = sp.getString("own_number", "") ?: "",
        neighborDigits = (sp.getString("neighbor_digits", "7") ?: "7").toIntOrNull()?.coerceIn(4, 9) ?: 7,
        neighborEnabled = sp.getBoolean("neighbor_enabled", true),
        internationalMode = mode("international_mode", RuleMode.WARN),
        hiddenMode = mode("hidden_mode", RuleMode.WARN),
        warnIp050 = sp.getBoolean("warn_050", true),
        blocklist = blocklist,
        allowlist = allowlist,
        contactNever = contactNever,
        contactWarn = contactWarn,
        contactOk = contactOk,
        institutionAuto = sp.getBoolean("institution_auto", true),
        institutionKeywords = sp.getString("institution_keywords", null)
            ?.split(',', '、', '，', '\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }
            ?: AnalyzerSettings.DEFAULT_KEYWORDS,
        inboundNumberWarn = sp.getBoolean("inbound_warn", true),
    )

    val contactMonitor: Boolean get() = sp.getBoolean("contact_monitor", true)
    val overlayEnabled: Boolean get() = sp.getBoolean("overlay_enabled", true)

    /**
     * SAFE always maps to ALLOW without reading preferences. Each other level reads a stored
     * action name and has its own default.
     */
    fun actionFor(risk: Risk): Action = when (risk) {
        Risk.SAFE -> Action.ALLOW
        Risk.LOW -> action("action_low", Action.WARN)
        Risk.MEDIUM -> action("action_medium", Action.SILENCE_WARN)
        Risk.HIGH -> action("action_high", Action.BLOCK)
    }

    /** A new set instance is returned intentionally: SharedPreferences string-set getters return a
     * reference to the stored collection, so mutating and re-putting the same instance can be ignored. */
    var contactNever: Set<String>
        get() = sp.getStringSet("contact_never", emptySet())!!.toSet()
        set(v) {
            // apply() writes to disk asynchronously, so the setter returns before the write
            // finishes.
            sp.edit().putStringSet("contact_never", v).apply()
        }

    var contactWarn: Set<String>
        get() = sp.getStringSet("contact_warn", emptySet())!!.toSet()
        set(v) {
            sp.edit().putStringSet("contact_warn", v).apply()
        }

    var contactOk: Set<String>
        get() = sp.getStringSet("contact_ok", emptySet())!!.toSet()
        set(v) {
            sp.edit().putStringSet("contact_ok", v).apply()
        }

    var blocklist: Set<String>
        get() = sp.getStringSet("blocklist", emptySet())!!.toSet()
        set(v) {
            sp.edit().putStringSet("blocklist", v).apply()
        }

    var allowlist: Set<String>
        get() = sp.getStringSet("allowlist", emptySet())!!.toSet()
        set(v) {
            sp.edit().putStringSet("allowlist", v).apply()
        }

    /**
     * If the stored name is not a RuleMode constant, valueOf throws, and runCatching turns that
     * into def. For example, "STRICTER" yields def.
     */
    private fun mode(key: String, def: RuleMode) =
        runCatching { RuleMode.valueOf(sp.getString(key, def.name)!!) }.getOrDefault(def)

    /**
     * An invalid stored action name gives def in the same way, so callers never see an exception.
     */
    private fun action(key: String, def: Action) =
        runCatching { Action.valueOf(sp.getString(key, def.name)!!) }.getOrDefault(def)
}
