/*
 * Handles phone-state broadcasts. Any state other than ringing hides the warning overlay. A
 * ringing call that carries a number is normalized, deduplicated, checked against contacts,
 * analyzed, logged and announced. The action comes from Prefs for the verdict's risk and can be
 * downgraded: BLOCK becomes WARN when ending the call fails, and SILENCE_WARN always becomes WARN.
 */
package jp.solvitix.spoofguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * 着信時の判定。RINGING の着信を解析し、設定に応じて記録・通知・オーバーレイで知らせる。
 * RINGING 以外の状態ではオーバーレイを閉じる。
 */
class IncomingCallReceiver : BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val app = context.applicationContext
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING) {
            WarningOverlay.hide()
            return
        }
        val raw = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: return
        val prefs = Prefs(app)
        val n = NumberUtil.normalize(raw)
        // An empty normalized number also stops here.
        if (n.isEmpty() || !CallDedup.claim(n)) return // 同一着信を既に処理した

        val oracle = AndroidContactOracle(app)
        val contactName = oracle.nameOf(n)
        // 連絡先にない番号は、着信スクリーニングの役割を持っていればそちらで処理される
        if (contactName == null && CallActions.hasScreeningRole(app)) return
        // Known contacts reach analysis only when contact monitoring is on.
        if (contactName != null && !prefs.contactMonitor) return

        val verdict = SpoofAnalyzer.analyze(CallInfo(raw), prefs.analyzerSettings(), oracle)
        // SAFE verdicts are neither logged nor announced.
        if (verdict.risk == Risk.SAFE) return

        var action = prefs.actionFor(verdict.risk)
        var reasons = verdict.reasons
        if (action == Action.BLOCK && !CallActions.endCall(app)) {
            action = Action.WARN // 拒否権限なし → 警告のみ
            reasons = reasons + "（この端末では自動拒否できなかったため、警告のみ行いました）"
        }
        // As a result, SILENCE_WARN is never stored in the log or passed to Notifier.
        if (action == Action.SILENCE_WARN) action = Action.WARN
        val v = verdict.copy(reasons = reasons)
        CallLogStore.add(app, LogEntry(
            System.currentTimeMillis(), n, v.risk, action, reasons))
        if (action != Action.ALLOW) {
            Notifier.show(app, label(n, contactName), v, action)
            // Blocked calls get a notification but no overlay.
            if (action != Action.BLOCK && prefs.overlayEnabled)
                WarningOverlay.show(app, label(n, contactName), v)
        }
    }

    private fun label(n: String, name: String?) = if (name != null) "$name（$n）" else n
}
