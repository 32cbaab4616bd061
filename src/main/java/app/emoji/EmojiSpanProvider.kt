/*
 * Connects emoji interfaces to EmojiCompat: it builds an EmojiDrawable for an emoji, runs
 * EmojiCompat over spannable text, and lists eight fixed categories, each mapped to an e_2 value.
 */
package app.emoji

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable

import androidx.emoji.text.EmojiCompat

import app.emoji.e_2

import rl.b0_2
import rl.f_2
import rl.j
import rl.m_2
import rl.x_2

import pl.o_2
import pl.q_2

class EmojiSpanProvider(
    private val emojiCompat: EmojiCompat,
) : o_2, pl.b_2, q_2 {
    override fun a(emoji: pl.a_2, context: Context): Drawable = EmojiDrawable(emoji.a())

    override fun b(context: Context, text: Spannable, requestedBlur: Float, next: q_2?) {
        val compat = EmojiCompat.get()
        // Because of short-circuiting, process runs only after a successful load; text goes to
        // next, with a null next, when loading hasn't succeeded or process returns another object.
        if (compat.loadState != EmojiCompat.LOAD_STATE_SUCCEEDED || compat.process(text, 0, text.length) !== text) {
            next?.b(context, text, requestedBlur, null)
        }
    }

    override fun c(): Array<pl.c_2> = arrayOf(
        rl.q_2(),
        rl.c_2(),
        j(),
        rl.a_2(),
        b0_2(),
        m_2(),
        x_2(),
        f_2(),
    )

    override fun d(emojiCategory: pl.c_2): Int = when {
        emojiCategory is rl.q_2 -> e_2.f
        emojiCategory is rl.c_2 -> e_2.b
        emojiCategory is j -> e_2.d
        emojiCategory is rl.a_2 -> e_2.a
        emojiCategory is b0_2 -> e_2.h
        emojiCategory is m_2 -> e_2.e
        emojiCategory is x_2 -> e_2.g
        emojiCategory is f_2 -> e_2.c
        else -> error("Unknown $emojiCategory")
    }
}
