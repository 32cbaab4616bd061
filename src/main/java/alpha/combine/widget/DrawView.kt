/*
 * Custom view that can render itself into a new ARGB_8888 bitmap of its current size, with a flag
 * set while that render runs.
 */
package alpha.combine.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class DrawView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    // Set while the view is drawn into an offscreen bitmap
    private var isCapturing: Boolean = false

    fun getBitmap(): Bitmap {
        // createBitmap throws if the view has not been laid out yet, because width or height would
        // be zero.
        val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        this.isCapturing = true
        this.draw(canvas)
        this.isCapturing = false
        return bitmap
    }

    companion object {
        @JvmField
        var logTag: String = "DrawView"
    }
}
