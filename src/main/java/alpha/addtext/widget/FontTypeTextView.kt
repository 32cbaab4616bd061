/*
 * Text view that reads a bold flag and a font family from its FontTypeTextView XML attributes.
 */
package alpha.addtext.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import alpha.sticker.maker.R

class FontTypeTextView : AppCompatTextView {

    val fontFamily: String
    val fontResId: Int
    private var typefaceStyle: Int = 0
    private val bold: Boolean

    val isBold: Boolean
        get() = bold

    constructor(
            context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FontTypeTextView)
        bold = a.getBoolean(R.styleable.FontTypeTextView_bold, false)
        // The same attribute is read twice: as a string that defaults to sans-serif, and as a
        // resource id that is 0 when the attribute is not a resource reference.
        fontFamily = a.getString(R.styleable.FontTypeTextView_fontFamily) ?: "sans-serif"
        fontResId = a.getResourceId(R.styleable.FontTypeTextView_fontFamily,0)

        a.recycle()
    }

    override fun getTypefaceStyle(): Int {
        return typefaceStyle
    }
}
