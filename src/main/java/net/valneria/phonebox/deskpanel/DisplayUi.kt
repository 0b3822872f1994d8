/*
 * Screen helpers used by the activities: dp() converts a density-independent size to whole pixels
 * by multiplying by the display density and rounding, so 12 at density 2.625 gives 31.5 and then
 * 32. hideSystemUi() hides the status and navigation bars, and plainButtons() turns off all-caps
 * on a shown dialog's buttons.
 */
package net.valneria.phonebox.deskpanel

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import kotlin.math.roundToInt

/** What the app's screens share: sizes, immersive mode, dialog buttons. */
object DisplayUi {
    /** [v] density-independent pixels as whole screen pixels. */
    fun dp(context: Context, v: Float): Int = (v * context.resources.displayMetrics.density).roundToInt()

    @Suppress("DEPRECATION")
    fun hideSystemUi(window: Window) {
        // From API 30 the insets controller replaces the deprecated flags: content is laid out
        // under the bars, and a swipe brings the bars back only for a while.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before API 30 the flags do the same job, and IMMERSIVE_STICKY lets the bars hide
            // again after a swipe.
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
        }
    }

    /** Shows the dialog's button labels in their original case. */
    fun plainButtons(dialog: AlertDialog): AlertDialog {
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).forEach {
            // A button is null until the dialog has been shown or has no such button, so callers
            // pass in the result of show().
            dialog.getButton(it)?.isAllCaps = false
        }
        return dialog
    }
}
