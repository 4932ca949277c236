/*
 * Runs the home screen. onCreate wires each button to one of these: a role request, a permission
 * request, the overlay settings page, another screen or a trial verdict. Every onResume rebuilds
 * the status texts from the current state. Coming back from the role dialog, the permission prompt
 * or a settings page resumes this activity, so refresh shows the new state without any result
 * callback. The trial runs SpoofAnalyzer on the typed number with the stored settings and the
 * contacts.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** ホーム画面。保護の状態・権限の確認と各画面への入口、番号の試し判定。 */
class MainActivity : AppCompatActivity() {

    /** The runtime permissions that the manifest declares. */
    private val perms = listOfNotNull(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.ANSWER_PHONE_CALLS,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btnEnable).setOnClickListener {
            startActivityForResult(
                getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1
            )
        }
        findViewById<Button>(R.id.btnPerms).setOnClickListener {
            // perms includes POST_NOTIFICATIONS only from API 33, where it is a runtime
            // permission; on older versions listOfNotNull drops it.
            ActivityCompat.requestPermissions(this, perms.toTypedArray(), 2)
        }
        findViewById<Button>(R.id.btnOverlay).setOnClickListener {
            // The package: URI opens the overlay page for this app instead of the list of all
            // apps.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { open(SettingsActivity::class.java) }
        findViewById<Button>(R.id.btnHistory).setOnClickListener { open(HistoryActivity::class.java) }
        findViewById<Button>(R.id.btnLists).setOnClickListener { open(ListsActivity::class.java) }
        findViewById<Button>(R.id.btnContactGuard).setOnClickListener { open(ContactGuardActivity::class.java) }
        findViewById<Button>(R.id.btnTest).setOnClickListener { test() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun open(cls: Class<*>) = startActivity(Intent(this, cls))

    private fun granted(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun refresh() {
        val on = CallActions.hasScreeningRole(this)
        findViewById<TextView>(R.id.txtStatus).text =
            if (on) "✅ 着信スクリーニング：有効" else "⚠ 着信スクリーニング：無効"
        // Each unmet condition adds one bullet line, and with none the detail shows the ready
        // message.
        val missing = mutableListOf<String>()
        if (!on) missing += "「着信スクリーニングを有効にする」で本アプリを選んでください"
        if (!perms.all { granted(it) }) missing += "権限が不足しています（「許可する」から許可）"
        if (!WarningOverlay.canShow(this)) missing += "画面上の警告表示が許可されていません"
        findViewById<TextView>(R.id.txtStatusDetail).text =
            if (missing.isEmpty()) "すべての準備ができています" else missing.joinToString("\n") { "・$it" }

        val prefs = Prefs(this)
        // The setting is checked before the permission, so while protection is off a missing
        // contacts permission is not mentioned.
        findViewById<TextView>(R.id.txtContactStatus).text = when {
            !prefs.contactMonitor -> "連絡先の保護：オフ"
            !granted(Manifest.permission.READ_CONTACTS) -> "連絡先の保護：オン（連絡先の許可がありません）"
            else -> "連絡先の保護：オン"
        }
        val log = CallLogStore.all(this)
        findViewById<TextView>(R.id.txtStats).text =
            "判定 ${log.size} 件　拒否 ${log.count { it.action == Action.BLOCK }} 件　" +
                "警告 ${log.count { it.action == Action.WARN || it.action == Action.SILENCE_WARN }} 件"
    }

    private fun test() {
        val raw = findViewById<EditText>(R.id.editTest).text.toString()
        val out = findViewById<TextView>(R.id.txtTestResult)
        // Blank input, including input of only spaces, stops before any analysis.
        if (raw.isBlank()) {
            out.text = "番号を入力してください"
            return
        }
        // The typed text goes in with its dashes; the test expects 050-1234-5678 to show 注意（20点）
        // with the 050 reason first.
        val v = SpoofAnalyzer.analyze(CallInfo(raw), Prefs(this).analyzerSettings(), AndroidContactOracle(this))
        out.text = "${v.risk.label}（${v.score}点）\n" + v.reasons.joinToString("\n") { "・$it" }
    }
}
