/*
 * Binds one floating EmojiTextViewOutline to its five control handles and keeps copies of the
 * shape's style values in its own properties. Each apply method pushes a value into the shape and
 * calls updatePaints so the shape rebuilds its paints. It then records the value here and
 * invalidates only on request; each matching set method does the same without invalidating. Only
 * six numeric values travel through the Parcel, so a restored instance has no views and no
 * typeface.
 */
package alpha.addtext.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.view.View

import com.vanniktech.emoji.emojiInformation

class DragElement : Parcelable
{
    // Stored z of the shape; only setShapeElevation and the Parcel constructor change it.
    var shapeElevation: Float = 0f
        private set


    var controlElevation: Float = 0f
        private set
    
    @JvmField
    var shape: EmojiTextViewOutline? = null
    @JvmField
    var removeView: View? = null
    @JvmField
    var resizeView: View? = null
    @JvmField
    var rotateView: View? = null
    @JvmField
    var rotateResizeView: View? = null
    @JvmField
    var editView: View? = null
    var strokeColor: Int = 0
        private set
    // Changed only through applyTypeface and not written to the Parcel, so it is null after
    // restoring.
    var typeface: Typeface? = null
        private set

    var backgroundTint: Int = 0
        private set
    var textColor: Int = 0
        private set
    // The first constructor copies the shape's strokeWidth, which the shape holds already
    // converted to pixels. applyStrokeWidth instead stores the argument as passed, while the shape
    // converts that argument from dp.
    var strokeWidth: Float = 0f
        private set


    companion object {

        /**
         * Uses the default color of the view's tint list, falling back to Color.BLACK when no tint
         * list is set.
         */
        private fun readBackgroundTint(view: View): Int {
            return view.backgroundTintList?.defaultColor ?: Color.BLACK
        }

        @JvmField
        val CREATOR: Parcelable.Creator<DragElement> = object : Parcelable.Creator<DragElement> {
            override fun createFromParcel(`in`: Parcel): DragElement {
                return DragElement(`in`)
            }

            override fun newArray(size: Int): Array<DragElement?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Captures the shape's current text color, stroke color, stroke width and background tint so
    // the properties match the view from the start; both elevations stay 0 until set.
    constructor(
            floatingShape: EmojiTextViewOutline,
            removeView: View, rotateView: View, resizeView: View, rotateResizeView: View, editView: View
    ) {
        this.shape = floatingShape
        this.removeView = removeView
        this.resizeView = resizeView
        this.rotateView = rotateView
        this.rotateResizeView = rotateResizeView
        this.editView = editView
        this.textColor = floatingShape.textColors.defaultColor
        this.strokeColor = floatingShape.strokeColor
        this.strokeWidth = floatingShape.strokeWidth
        this.backgroundTint = readBackgroundTint(floatingShape)
    }

    // Reads the fields in the exact order writeToParcel writes them; changing either order shifts
    // every later value.
    protected constructor(`in`: Parcel) {
        this.textColor = `in`.readInt()
        this.strokeColor = `in`.readInt()
        this.strokeWidth = `in`.readFloat()
        this.backgroundTint = `in`.readInt()
        this.shapeElevation = `in`.readFloat()
        this.controlElevation = `in`.readFloat()
    }

    override fun describeContents(): Int {
        return 0
    }

    fun hideControls() {
        removeView?.visibility = View.INVISIBLE
        resizeView?.visibility = View.INVISIBLE
        rotateView?.visibility = View.INVISIBLE
        rotateResizeView?.visibility = View.INVISIBLE
        editView?.visibility = View.INVISIBLE
    }

    fun setBackgroundTint(color: Int) {
        applyBackgroundTint(color, false)
    }

    // setBackgroundTint calls this with invalidate false; pass true to repaint the shape at once.
    // When shape is null the view calls do nothing, but the value is still recorded.
    fun applyBackgroundTint(color: Int, invalidate: Boolean) {
        shape?.backgroundTintList = ColorStateList.valueOf(color)
        shape?.updatePaints()
        backgroundTint = color
        if (invalidate) shape?.invalidate()
    }

    fun setStrokeColor(color: Int) {
        applyStrokeColor(color, false)
    }

    fun applyStrokeColor(color: Int, invalidate: Boolean) {
        shape?.strokeColor = color
        shape?.updatePaints()
        strokeColor = color
        if (invalidate) shape?.invalidate()
    }

    fun setStrokeWidth(width: Float) {
        applyStrokeWidth(width, false)
    }

    fun applyStrokeWidth(width: Float, invalidate: Boolean) {
        shape?.strokeWidth = width
        shape?.updatePaints()
        strokeWidth = width
        if (invalidate) shape?.invalidate()
    }

    fun setTextColor(color: Int) {
        applyTextColor(color, false)
    }

    fun applyTextColor(color: Int, invalidate: Boolean) {
        shape?.setTextColor(color)
        shape?.updatePaints()
        textColor = color
        if (invalidate) shape?.invalidate()
    }

    fun setControlElevation(floatingControlElevation: Float) {
        this.controlElevation = floatingControlElevation
        removeView?.z = floatingControlElevation
        resizeView?.z = floatingControlElevation
        rotateView?.z = floatingControlElevation
        rotateResizeView?.z = floatingControlElevation
        editView?.z = floatingControlElevation
    }

    fun setTypeface(typeface: Typeface?) {
        applyTypeface(typeface, false)
    }

    fun applyTypeface(typeface: Typeface?, invalidate: Boolean) {
        shape?.typeface = typeface
        shape?.updatePaints()
        this.typeface = typeface
        if (invalidate) shape?.invalidate()
    }

    // Unlike the other setters this dereferences shape with !!, so it needs an instance built with
    // a view rather than one restored from a Parcel.
    fun setShapeElevation(floatingShapeElevation: Float) {
        this.shapeElevation = floatingShapeElevation
        this.shape!!.z = floatingShapeElevation
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.textColor)
        dest.writeInt(this.strokeColor)
        dest.writeFloat(this.strokeWidth)
        dest.writeInt(this.backgroundTint)
        dest.writeFloat(this.shapeElevation)
        dest.writeFloat(this.controlElevation)
    }

    // The remove and edit handles are always shown, and the text decides which resize or rotate
    // handle appears. Null text gives no emoji information, so it gets the separate handles.
    fun showControls() {
        removeView?.visibility = View.VISIBLE
        val emoji = shape?.text?.takeIf { shape != null }?.emojiInformation()
        // Emoji text gets the combined rotate/resize handle instead of the separate ones
        if (emoji != null && emoji.emojis.isNotEmpty()) {
            rotateResizeView?.visibility = View.VISIBLE
        } else {
            resizeView?.visibility = View.VISIBLE
            rotateView?.visibility = View.VISIBLE
        }
        editView?.visibility = View.VISIBLE
    }
}
