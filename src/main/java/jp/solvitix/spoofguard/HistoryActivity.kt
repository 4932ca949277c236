/*
 * Shows the call judgment history as a two-line list and lets the user correct it afterwards.
 * onCreate wires up the list and calls load, which reads every entry from CallLogStore into
 * entries and binds an adapter over that same list. The click listener indexes entries, so the
 * field and the adapter must always be replaced together. Tapping a row opens showDetail, which
 * can add the number to the block or allow list in Prefs, and the menu item clears the store and
 * reloads.
 */
package jp.solvitix.spoofguard

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 判定履歴。タップで「ブロックに追加／許可に追加」の事後修正ができる。 */
class HistoryActivity : AppCompatActivity() {

    private lateinit var list: ListView
    /**
     * Month/day plus 24-hour time with no year. One instance is shared by the list rows and the
     * detail dialog.
     */
    private val fmt = SimpleDateFormat("M/d HH:mm", Locale.JAPAN)
    private var entries: List<LogEntry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        title = "判定履歴"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        list = findViewById(R.id.list)
        findViewById<TextView>(R.id.empty).text = "まだ記録はありません"
        list.emptyView = findViewById(R.id.empty)
        // pos is used directly as an index into entries, which lines up because load builds the
        // adapter from that same list.
        list.setOnItemClickListener { _, _, pos, _ -> showDetail(entries[pos]) }
        load()
    }

    private fun load() {
        entries = CallLogStore.all(this)
        list.adapter = object : ArrayAdapter<LogEntry>(this, android.R.layout.simple_list_item_2,
            android.R.id.text1, entries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup):
                View {
                // super.getView inflates or recycles the row, and both text views are then
                // overwritten.
                val v = super.getView(position, convertView, parent)
                val e = entries[position]
                v.findViewById<TextView>(android.R.id.text1).text =
                    "${mark(e.risk)} ${e.number}　${e.action.label}"
                // Only the first reason appears in the row, and an entry with no reasons shows
                // just the time.
                v.findViewById<TextView>(android.R.id.text2).text =
                    fmt.format(Date(e.time)) + "　" + (e.reasons.firstOrNull() ?: "")
                return v
            }
        }
    }

    /**
     * Gives each risk level a coloured circle that starts the row text.
     */
    private fun mark(r: Risk) = when (r) {
        Risk.HIGH -> "🔴"; Risk.MEDIUM -> "🟠"; Risk.LOW -> "🟡"; Risk.SAFE -> "🟢"
    }

    private fun showDetail(e: LogEntry) {
        val prefs = Prefs(this)
        // Each button rewrites the whole Prefs list with the number appended. The history entry is
        // left as it is, and the number is not removed from the other list.
        AlertDialog.Builder(this)
            .setTitle("${e.number}（${e.risk.label}）")
            .setMessage(
                fmt.format(Date(e.time)) + "　" + e.action.label + "\n\n" +
                e.reasons.joinToString("\n") { "・$it" }
            )
            .setPositiveButton("ブロックに追加") { _, _ ->
                prefs.blocklist = prefs.blocklist + e.number
            }
            .setNeutralButton("許可に追加") { _, _ ->
                prefs.allowlist = prefs.allowlist + e.number
            }
            .setNegativeButton("閉じる", null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is what onOptionsItemSelected matches to offer clearing.
        menu.add(0, 1, 0, "履歴を消去"); return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // load runs after clearing so that entries and the adapter both become empty and the
            // empty view shows.
            1 -> AlertDialog.Builder(this).setMessage("履歴をすべて消去しますか？")
                .setPositiveButton("消去") { _, _ -> CallLogStore.clear(this); load() }
                .setNegativeButton("キャンセル", null).show()
            android.R.id.home -> finish()
        }
        return true
    }
}
