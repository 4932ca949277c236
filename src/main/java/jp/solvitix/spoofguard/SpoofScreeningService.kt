/*
 * Screens each incoming call by reading its number, presentation and verification status, skipping
 * repeats through CallDedup, and running SpoofAnalyzer with the stored settings and the device
 * contacts. Prefs maps the resulting risk to an Action, which decides the CallResponse. After
 * responding, any non-SAFE verdict is logged, and depending on the action it also triggers a
 * notification and an overlay.
 */
package jp.solvitix.spoofguard

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.TelecomManager

/**
 * 着信ごとに呼ばれる判定エントリポイント。
 * 判定で例外が出ても常にレスポンスを返す。
 */
class SpoofScreeningService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        // 発信（OUTGOING）には作用しない
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            // An empty builder lets the call proceed untouched.
            respondToCall(details, CallResponse.Builder().build())
            return
        }

        val raw = details.handle?.schemeSpecificPart
        // A number that is present but has restricted or unknown presentation still counts as
        // hidden.
        val hidden = raw.isNullOrBlank() ||
            details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
        // The platform status is compared directly with Verification's integer constants.
        val verification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            details.callerNumberVerificationStatus else Verification.NOT_VERIFIED

        val prefs = Prefs(this)

        // 同一番号の重複処理を抑止。非通知は番号で区別できないため対象外。
        if (!hidden && !CallDedup.claim(NumberUtil.normalize(raw))) {
            respondToCall(details, CallResponse.Builder().build())
            return
        }

        val verdict = runCatching {
            SpoofAnalyzer.analyze(
                CallInfo(raw, hidden, verification),
                prefs.analyzerSettings(),
                AndroidContactOracle(this),
            )
        }.getOrElse {
            // A failing analysis falls back to SAFE, so the call rings and nothing is logged.
            Verdict(Risk.SAFE, 0, listOf("判定エラー: ${it.message}"), raw ?: "")
        }

        val action = prefs.actionFor(verdict.risk)
        val resp = CallResponse.Builder()
        when (action) {
            // The blocked call stays in the system call log, but no notification is posted for it.
            Action.BLOCK -> resp.setDisallowCall(true).setRejectCall(true)
                .setSkipCallLog(false).setSkipNotification(true)
            Action.SILENCE_WARN -> resp.setSilenceCall(true)
            else -> Unit // ALLOW / WARN: そのまま鳴らす
        }
        respondToCall(details, resp.build())

        // Log, notification and overlay are all reached only after respondToCall has run.
        if (verdict.risk != Risk.SAFE) {
            val displayNumber = when {
                hidden -> "非通知"
                verdict.normalized.isNotEmpty() -> verdict.normalized
                else -> raw ?: "不明"
            }
            CallLogStore.add(
                this,
                LogEntry(System.currentTimeMillis(), displayNumber, verdict.risk, action, verdict.reasons),
            )
            if (action != Action.ALLOW) Notifier.show(this, displayNumber, verdict, action)
            // 警告アクション時のみ画面ポップアップ
            if ((action == Action.WARN || action == Action.SILENCE_WARN) && prefs.overlayEnabled) {
                WarningOverlay.show(this, displayNumber, verdict)
            }
        }
    }
}
