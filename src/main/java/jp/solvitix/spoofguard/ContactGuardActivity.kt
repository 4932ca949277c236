/*
 * Lists the device's contacts that have phone numbers and lets the user choose, per contact, how
 * its incoming calls are treated, saving the choice in three number sets in Prefs. onCreate wires
 * up the search box and the list, then calls load only when READ_CONTACTS is granted. load, each
 * search edit and each dialog choice all end in filter, which rebuilds shown and the adapter
 * together. A contact's mode depends on which stored set holds a number with the same list key;
 * statusText explains the AUTO case from the analyzer settings.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * 連絡先の保護設定。
 *  - 連絡先1件ごとに「自動判定 / 通常 / 着信時に注意喚起 / かかってこない番号」を選ぶ
 *  - 自動判定の理由は設定（受信専用番号帯・機関名キーワード）に基づく
 */
class ContactGuardActivity : AppCompatActivity() {

    /**
     * Contacts are deduplicated and matched to stored numbers by key, not by the raw number
     * string.
     */
    internal data class Entry(val name: String, val number: String) {
        val key: String = NumberUtil.listKey(number)
    }

    private enum class Mode(val label: String) {
        AUTO("自動判定（おすすめ）"),
        OK("通常（警告しない）"),
        WARN("着信時に注意喚起"),
        NEVER("かかってこない番号（着信を拒否）"),
    }

    private lateinit var prefs: Prefs
    private lateinit var list: ListView
    private var all: List<Entry> = emptyList()
    /**
     * The filtered, sorted rows now in the list; click positions index into it, so filter replaces
     * it together with the adapter.
     */
    private var shown: List<Entry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_guard)
        title = "連絡先の保護"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        prefs = Prefs(this)
        list = findViewById(R.id.list)
        list.emptyView = findViewById(R.id.empty)
        list.setOnItemClickListener { _, _, pos, _ -> choose(shown[pos]) }
        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) = filter(s?.toString().orEmpty())
        })

        // Without the permission load never runs, all stays empty, and the empty view shows the
        // permission message instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<TextView>(R.id.empty).text = "連絡先の許可がありません。ホーム画面の「許可する」から許可してください。"
        } else {
            findViewById<TextView>(R.id.empty).text = "電話番号のある連絡先がありません"
            load()
        }
    }

    private fun load() {
        val map = LinkedHashMap<String, Entry>()
        // Any failure while querying is swallowed, keeping whatever rows were collected before it.
        runCatching {
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null, null, "display_name ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    val n = NumberUtil.normalize(c.getString(1))
                    // Rows whose normalized number is empty are skipped.
                    if (n.isEmpty()) continue
                    // A contact with no display name is listed under its number.
                    val e = Entry(c.getString(0) ?: n, n)
                    // Only the first entry per key is kept, so when two contacts share a number,
                    // the name that sorts first wins.
                    map.putIfAbsent(e.key, e)
                }
            }
        }
        all = map.values.toList()
        // Reapplies any query already typed before loading finished.
        filter(findViewById<EditText>(R.id.search).text.toString())
    }

    private fun filter(q: String) {
        shown = if (q.isBlank()) all
        else all.filter {
            // A row matches on a case-sensitive name substring, or on key containment when the
            // query yields a non-empty list key.
            it.name.contains(q) ||
                (NumberUtil.listKey(q).let { k -> k.isNotEmpty() && it.key.contains(k) })
        }
        // 自動判定で警告なしの連絡先を下に（同順位は元の並び順のまま）
        shown = shown.sortedBy { if (modeOf(it) == Mode.AUTO && autoReason(it) == null) 1 else 0 }
        list.adapter = object : ArrayAdapter<Entry>(this, android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                val e = shown[position]
                v.findViewById<TextView>(android.R.id.text1).text = "${e.name}　${e.number}"
                v.findViewById<TextView>(android.R.id.text2).text = statusText(e)
                return v
            }
        }
    }

    private fun modeOf(e: Entry): Mode = when {
        // Checks run in the order NEVER, WARN, OK, so a key present in several sets takes the
        // earliest of these.
        prefs.contactNever.any { NumberUtil.listKey(it) == e.key } -> Mode.NEVER
        prefs.contactWarn.any { NumberUtil.listKey(it) == e.key } -> Mode.WARN
        prefs.contactOk.any { NumberUtil.listKey(it) == e.key } -> Mode.OK
        else -> Mode.AUTO
    }

    /** 自動警告のときの理由（null＝警告しない）。設定の条件に基づく */
    private fun autoReason(e: Entry): String? {
        // The settings are read again on each call, so every rendered row reflects the current
        // preferences.
        val s = prefs.analyzerSettings()
        val reasons = ArrayList<String>()
        if (s.inboundNumberWarn && NumberUtil.isInboundOnly(e.number)) {
            reasons += "受信専用の番号帯"
        }
        if (s.institutionAuto && s.institutionKeywords.any { kw ->
                kw.isNotBlank() && e.name.contains(kw, ignoreCase = true)
            }) {
            reasons += "公的機関・金融機関らしい名前"
        }
        // If both conditions hold, the two reasons are joined with "・" into one string.
        return if (reasons.isEmpty()) null else reasons.joinToString("・")
    }

    internal fun statusText(e: Entry): String = when (modeOf(e)) {
        Mode.NEVER -> "🚫 かかってこない番号（この番号の着信は拒否）"
        Mode.WARN -> "⚠ 着信時に注意喚起"
        Mode.OK -> "通常（自動判定オフ）"
        // An AUTO contact with no reason is shown simply as normal.
        Mode.AUTO -> autoReason(e)?.let { "⚠ 自動：$it → 着信時に注意喚起" } ?: "通常"
    }

    private fun choose(e: Entry) {
        // The dialog items follow the enum's declared order, so the current mode's index marks the
        // preselected item.
        val modes = Mode.values()
        // Tapping an item saves it immediately, closes the dialog and refilters so the status text
        // and ordering update.
        AlertDialog.Builder(this)
            .setTitle("${e.name}\n${e.number}")
            .setSingleChoiceItems(modes.map { it.label }.toTypedArray(), modes.indexOf(modeOf(e))) { d, w ->
                set(e, modes[w]); d.dismiss(); filter(findViewById<EditText>(R.id.search).text.toString())
            }
            .setNegativeButton("キャンセル", null)
            .show()
    }

    /**
     * Removes every stored number sharing this key from all three sets, then adds e.number to the
     * chosen set only; AUTO leaves it in none.
     */
    private fun set(e: Entry, m: Mode) {
        prefs.contactNever = prefs.contactNever.filterNot { NumberUtil.listKey(it) == e.key }.toSet() +
            if (m == Mode.NEVER) setOf(e.number) else emptySet()
        prefs.contactWarn = prefs.contactWarn.filterNot { NumberUtil.listKey(it) == e.key }.toSet() +
            if (m == Mode.WARN) setOf(e.number) else emptySet()
        prefs.contactOk = prefs.contactOk.filterNot { NumberUtil.listKey(it) == e.key }.toSet() +
            if (m == Mode.OK) setOf(e.number) else emptySet()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled, but only home closes the screen.
        if (item.itemId == android.R.id.home) finish()
        return true
    }
}
