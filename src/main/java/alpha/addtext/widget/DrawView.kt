/*
 * Renders this view into a new ARGB_8888 bitmap of its current size, or returns that bitmap blank
 * when clear is true.
 */
package alpha.addtext.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class DrawView(context: Context, attrs: AttributeSet)
    : View(context, attrs) {
    private var capturing: Boolean = false
    private var drawEnabled = true

    companion object {
        @JvmField
        var TAG = "DrawView"
    }

    fun captureBitmap(clear: Boolean): Bitmap {
        // a 1x1 bitmap scaled up gives an empty bitmap of the view's size
        var bitmap1x1 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Needs a laid-out view, because a zero width or height makes the scaling fail.
        val resultBitmap = Bitmap.createScaledBitmap(bitmap1x1, this.width, this.height, false)
        val canvas = Canvas(resultBitmap)
        // Both flags keep their capture values only during the draw and are reset before
        // returning.
        capturing = true
        this.drawEnabled = !clear
        if (!clear) this.draw(canvas)
        capturing = false
        this.drawEnabled = true

        return resultBitmap
    }

}
