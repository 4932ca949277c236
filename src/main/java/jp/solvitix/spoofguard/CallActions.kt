/*
 * Wraps the two Telecom-side operations the app needs: reading whether it holds the call screening
 * role, and hanging up the ringing call.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.annotation.SuppressLint
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat

/** 着信スクリーニングの役割の確認と、鳴っている着信の終了。 */
object CallActions {
    /**
     * Returns false when RoleManager is unavailable, as well as when the role is not held.
     */
    fun hasScreeningRole(ctx: Context): Boolean =
        ctx.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true

    /** Ends the ringing call; false without ANSWER_PHONE_CALLS or when Telecom refuses. */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    fun endCall(ctx: Context): Boolean {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        // An exception thrown here also gives false.
        return runCatching { ctx.getSystemService(TelecomManager::class.java).endCall() }.getOrDefault(false)
    }
}
