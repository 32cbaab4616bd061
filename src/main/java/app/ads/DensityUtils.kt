/*
 * Converts pixels to dp by dividing by the display density and truncating, so 301 px at density
 * 2.0 gives 150.
 */
package app.ads

import android.content.Context

fun pxToDp(px: Int, context: Context): Int {
    return (px / context.resources.displayMetrics.density).toInt()
}
