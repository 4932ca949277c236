/*
 * Lets the user view, add to and remove from the block list and the allow list kept in Prefs.
 * showingBlock chooses which list every step works on. The tab buttons flip it and call load,
 * which rereads the chosen list, sorts it, rebuilds the adapter and updates the title and hint.
 * The add and delete dialogs write the whole changed list back to Prefs and then reload, so the
 * screen follows the stored values.
 */
package jp.solvitix.spoofguard

import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** ブロック／許可リストの管理。表示のたびにPrefsから読む。 */
class ListsActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Starts on the block list whenever the activity is created and is not saved across
     * recreation.
     */
    private var showingBlock = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lists)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        prefs = Prefs(this)

        findViewById<Button>(R.id.btnBlockTab).setOnClickListener { showingBlock = true; load() }
        findViewById<Button>(R.id.btnAllowTab).setOnClickListener { showingBlock = false; load() }
        findViewById<Button>(R.id.btnAdd).setOnClickListener { add() }
        findViewById<ListView>(R.id.list).setOnItemClickListener { p, _, pos, _ ->
            val num = p.getItemAtPosition(pos) as String
            AlertDialog.Builder(this)
                .setMessage("$num をリストから削除しますか？")
                .setPositiveButton("削除") { _, _ ->
                    if (showingBlock) prefs.blocklist = prefs.blocklist - num
                    else prefs.allowlist = prefs.allowlist - num
                    // Reloading after the write drops the removed number from the display.
                    load()
                }
                .setNegativeButton("キャンセル", null).show()
        }
        load()
    }

    private fun load() {
        title = if (showingBlock) "ブロックリスト" else "許可リスト"
        // Sorted as strings, so "0120" comes before "090".
        val items = (if (showingBlock) prefs.blocklist else prefs.allowlist).sorted()
        findViewById<ListView>(R.id.list).adapter = ArrayAdapter(this,
            android.R.layout.simple_list_item_1, items)
        findViewById<TextView>(R.id.hint).text = if (showingBlock)
            "登録した番号は常に自動拒否します（タップで削除）" else
            "登録した番号は判定せず常に着信します（タップで削除）"
    }

    private fun add() {
        val edit = EditText(this).apply { inputType = InputType.TYPE_CLASS_PHONE
            hint = "例：09012345678" }
        AlertDialog.Builder(this)
            .setTitle(if (showingBlock) "ブロックする番号" else "許可する番号")
            .setView(edit)
            .setPositiveButton("追加") { _, _ ->
                val n = NumberUtil.normalize(edit.text.toString())
                // Input that normalizes to empty is ignored without any message.
                if (n.isNotEmpty()) {
                    if (showingBlock) prefs.blocklist = prefs.blocklist + n
                    else prefs.allowlist = prefs.allowlist + n
                    load()
                }
            }
            .setNegativeButton("キャンセル", null).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        // Returns true for every item, not only home.
        return true
    }
}
