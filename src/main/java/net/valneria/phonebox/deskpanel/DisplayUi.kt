package net.valneria.phonebox.deskpanel

import android.content.Context
import kotlin.math.roundToInt

/** Sizing shared by the display screen and the views it hosts. */
object DisplayUi {
    /** [v] density-independent pixels as whole screen pixels. */
    fun dp(context: Context, v: Float): Int = (v * context.resources.displayMetrics.density).roundToInt()
}
