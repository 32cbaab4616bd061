/*
 * Draws outlined text by rendering it twice in onDraw: first with the stroke paint in strokeColor,
 * then with the fill paint in the normal text color. updatePaints derives both paints from the
 * TextView paint and leaves the view's paint set to the stroke paint, which is also the paint used
 * for measuring. Emoji text, auto-sizing or a zero stroke width switch to a single plain draw. A
 * lock shared by all instances guards every change to the paints.
 */
package alpha.addtext.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

import com.vanniktech.emoji.EmojiTextView

import alpha.sticker.maker.StickerTools2

import com.vanniktech.emoji.emojiInformation

class EmojiTextViewOutline(context: Context, attrs: AttributeSet?) : EmojiTextView(context, attrs)
{
    private var fillPaint: Paint? = null
    private var strokePaint: Paint? = null
    var strokeColor: Int = currentTextColor

    /**
     * Assigned values go through StickerTools2.dpToPx, so reads return the converted value. The
     * setter does not rebuild the paints, which is why DragElement calls updatePaints after
     * setting it.
     */
    var strokeWidth: Float = 0.0f
        set(value) {
            field = StickerTools2.dpToPx(value, context).toFloat()
        }

    private var drawing = false

    private var updatingPaint = false

    private var autoSizing = false

    private var ignoreStroke = false

    companion object {
        private val lock = Any()
    }

    init {
        updatePaints()
    }

    private fun setIgnoreStroke(ignore: Boolean) {
        ignoreStroke = ignore

        if (ignoreStroke) {
            synchronized(lock) {
                strokePaint?.let {
                    it.style = Paint.Style.FILL
                    it.setShadowLayer(0f, 0f, 0f, 0)
                    paint.set(it)
                }
            }
        } else {
            updatePaints()
        }
    }

    /**
     * With a positive stroke width the two paints differ in style and both use letter spacing
     * 0.05. Otherwise strokePaint is the same object as fillPaint with no letter spacing, so a
     * later change to one affects the other.
     */
    fun updatePaints() {
        val newPaint = paint ?: return

        synchronized(lock) {
            updatingPaint = true

            if (strokeWidth > 0) {
                fillPaint = Paint().apply {
                    set(newPaint)
                    isAntiAlias = true
                    style = Paint.Style.FILL
                    strokeWidth = 0f
                    letterSpacing = 0.05f
                    strokeJoin = Paint.Join.ROUND
                    setShadowLayer(0f, 0f, 0f, 0)
                }

                strokePaint = Paint().apply {
                    set(newPaint)
                    isAntiAlias = true
                    style = Paint.Style.STROKE
                    strokeWidth = this@EmojiTextViewOutline.strokeWidth
                    letterSpacing = 0.05f
                    strokeJoin = Paint.Join.ROUND
                    setShadowLayer(0f, 0f, 0f, 0)
                }

                paint.set(strokePaint)
            } else {
                fillPaint = Paint().apply {
                    set(newPaint)
                    isAntiAlias = true
                    style = Paint.Style.FILL
                    strokeWidth = 0f
                    letterSpacing = 0f
                    strokeJoin = Paint.Join.ROUND
                    setShadowLayer(0f, 0f, 0f, 0)
                }

                strokePaint = fillPaint
                paint.set(strokePaint)
            }

            updatingPaint = false
        }
    }

    /**
     * Skipped during the two-pass draw, because the setTextColor calls there would otherwise
     * request yet another draw.
     */
    override fun invalidate() {
        if (!drawing) super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (autoSizing || ignoreStroke || !(strokeWidth > 0)) {
            super.onDraw(canvas)
        } else {
            drawing = true

            // Rebuilds the paints lazily if either is missing, unless a rebuild is already in
            // progress.
            if (!updatingPaint && (fillPaint == null || strokePaint == null)) {
                updatePaints()
            }

            synchronized(lock) {
                val currentColor = currentTextColor
                setTextColor(strokeColor)
                super.onDraw(canvas)

                setTextColor(currentColor)
                paint.set(fillPaint)
                super.onDraw(canvas)

                paint.set(strokePaint)
            }

            drawing = false
        }
    }

    /**
     * The paints are rebuilt before every layout so the text is measured with the current stroke
     * paint and its letter spacing.
     */
    override fun requestLayout() {
        updatePaints()
        super.requestLayout()
    }

    fun setChangingAutoTextSize(onoff: Boolean) {
        autoSizing = onoff

        // While auto-sizing, the single plain draw uses a filled and stroked paint with a small
        // shadow in strokeColor offset by -2,-2. Turning auto-sizing off rebuilds the normal
        // paints.
        if (onoff) {
            synchronized(lock) {
                strokePaint?.let {
                    it.style = Paint.Style.FILL_AND_STROKE
                    it.setShadowLayer(1f, -2f, -2f, strokeColor)
                }
                setTextColor(currentTextColor)
                paint.set(strokePaint)
            }
        } else {
            updatePaints()
        }
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        // emoji text is drawn without the outline stroke
        if (!ignoreStroke && text != null && text.emojiInformation().emojis.isNotEmpty()) {
            setIgnoreStroke(true)
        }
        else if (ignoreStroke && (text == null || text.emojiInformation().emojis.isEmpty())){
            setIgnoreStroke(false)
        }
        super.setText(text, type)
    }
}
