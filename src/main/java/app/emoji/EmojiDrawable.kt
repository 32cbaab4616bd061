/*
 * Draws one emoji string scaled to its bounds, using a single shared TextPaint for size, alpha and
 * color filter. On the first draw after EmojiCompat has finished loading, the text is run through
 * EmojiCompat once. If that yields an EmojiSpan, the span draws the glyph; otherwise the paint
 * draws the text directly.
 */
package app.emoji

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.text.TextPaint
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiSpan
import kotlin.math.roundToInt

class EmojiDrawable(unicode: String) : Drawable() {
    private var text: CharSequence = unicode
    private var emojiSpan: EmojiSpan? = null
    private val paint = TextPaint().apply {
        style = Paint.Style.FILL
        color = Color.WHITE
        isAntiAlias = true
    }
    /**
     * Set even when loading failed, so processText runs at most once and a failed load is never
     * retried.
     */
    private var processed = false

    // Replaces the text with EmojiCompat's output and keeps its first emoji span, if any.
    private fun processText() {
        text = EmojiCompat.get().process(text)!!
        if (text is Spanned) {
            val spans = (text as Spanned).getSpans(0, text.length, EmojiSpan::class.java)
            if (spans.isNotEmpty()) {
                emojiSpan = spans[0]
            }
        }
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        // Text size is 80% of the bounds height, and the baseline sits 22.5% of the height above
        // the bottom; for bounds 0..100 that gives textSize 80 and y = 77.5, rounded to 78.
        paint.textSize = bounds.height() * 0.8f
        val y = (bounds.bottom - bounds.height() * 0.225f).roundToInt()

        // Once EmojiCompat is no longer loading, process the text a single time unless loading failed.
        if (!processed && EmojiCompat.get().loadState != EmojiCompat.LOAD_STATE_LOADING) {
            processed = true
            if (EmojiCompat.get().loadState != EmojiCompat.LOAD_STATE_FAILED) {
                processText()
            }
        }

        val span = emojiSpan
        if (span == null) {
            // Without a span, the text is drawn with the platform font from the left edge on the
            // computed baseline.
            canvas.drawText(text, 0, text.length, bounds.left.toFloat(), y.toFloat(), paint)
        } else {
            // The span receives top, baseline and bottom so it can place its own glyph within the
            // bounds.
            span.draw(
                canvas,
                text,
                0,
                text.length,
                bounds.left.toFloat(),
                bounds.top,
                y,
                bounds.bottom,
                paint,
            )
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.UNKNOWN

    companion object
}
