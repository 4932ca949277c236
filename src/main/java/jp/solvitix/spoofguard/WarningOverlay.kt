/*
 * Shows one warning banner window over other apps, built from a verdict's risk and reasons, and
 * removes it on tap, on a hide call, or after a 60-second timer. The attached banner is kept in a
 * shared field, and each show first runs hideNow, so at most one banner is attached at a time. All
 * window work is posted to the main looper, so callers on any thread get it in posting order.
 */
package jp.solvitix.spoofguard

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/** Draws a floating red/orange warning banner over the screen when a likely spoofed call is detected. */
object WarningOverlay {

    /**
     * Set only after addView succeeds and cleared by hideNow.
     */
    private var view: View? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance so removeCallbacks in hideNow can cancel a timeout left by an
     * earlier show.
     */
    private val autoHide = Runnable { hide() }

    fun canShow(ctx: Context) = Settings.canDrawOverlays(ctx)

    fun show(context: Context, number: String, v: Verdict) {
        val ctx = context.applicationContext
        // Without overlay permission nothing is posted and no banner appears.
        if (!canShow(ctx)) return
        main.post {
            // Drops any previous banner and its pending timer before building the new one.
            hideNow()
            // Converts dp to pixels for the display density, e.g. 16 at density 2.0 gives 32.
            val dp = { x: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x.toFloat(), ctx.resources.displayMetrics).toInt() }

            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                background = GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat()
                    // HIGH risk gets red and every other risk orange.
                    setColor(Color.parseColor(if (v.risk == Risk.HIGH) "#E6C62828" else "#E6E65100"))
                }
            }
            box.addView(TextView(ctx).apply {
                text = "⚠ なりすまし電話の疑い（${v.risk.label}）"
                setTextColor(Color.WHITE); textSize = 18f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            box.addView(TextView(ctx).apply {
                text = number + "\n" + v.reasons.joinToString("\n") { "・$it" }
                setTextColor(Color.WHITE); textSize = 13f
            })
            box.addView(TextView(ctx).apply {
                text = "タップで閉じる"; setTextColor(Color.parseColor("#FFE0E0")); textSize = 11f; gravity = Gravity.END
            })
            box.setOnClickListener { hide() }

            // Not focusable, so input still reaches the screen beneath; placed at the top, 56 dp
            // down.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP; y = dp(56); horizontalMargin = 0.03f }

            // If addView throws, the exception is swallowed, view stays null and no timer is set.
            runCatching {
                ctx.getSystemService(WindowManager::class.java).addView(box, lp)
                view = box
                main.postDelayed(autoHide, 60_000) // auto-dismiss after 60s
            }
        }
    }

    fun hide() = main.post { hideNow() }

    private fun hideNow() {
        main.removeCallbacks(autoHide)
        // A failed removal is ignored, and the field is cleared either way.
        view?.let { runCatching { it.context.getSystemService(WindowManager::class.java).removeView(it) } }
        view = null
    }
}
