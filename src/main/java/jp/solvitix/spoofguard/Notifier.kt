/*
 * Posts one high-importance notification per verdict. Its title holds the risk label, the number
 * and the action, and its expanded text lists every reason. Tapping it opens HistoryActivity and
 * dismisses it.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** 判定結果の通知。タップで判定履歴を開く。 */
object Notifier {
    private const val CHANNEL = "spoof_alerts"

    fun show(ctx: Context, number: String, v: Verdict, action: Action) {
        // The check groups as (API 33 or later and permission not granted) or notifications turned
        // off, so before API 33 only the app-level switch matters.
        val nm = NotificationManagerCompat.from(ctx)
        // Without permission to notify, nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED || !nm.areNotificationsEnabled()
        ) return
        // Creating a channel that already exists keeps the user's settings for it, so this runs
        // before every post without resetting them.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("なりすまし電話の警告").build()
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification;
        // FLAG_IMMUTABLE is required from API 31.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, HistoryActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val body = v.reasons.joinToString("\n") { "・$it" }
        // The id comes from the current time, so a new verdict adds a notification instead of
        // replacing the previous one; toInt keeps only the low 32 bits.
        nm.notify(
            System.currentTimeMillis().toInt(),
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle("${v.risk.label}：$number（${action.label}）")
                .setContentText(v.reasons.firstOrNull() ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }
}
