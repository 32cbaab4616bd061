package app.view

import android.view.View
import android.view.ViewGroup
import app.nestedscroll.ViewGroupWalker
import app.nestedscroll.ViewTreeWalker

/**
 * Two separate keys, so the state object and the flag never overwrite each other.
 */
private val tagKey: Int = TagKeys.tag

private val flagKey: Int = TagKeys.flag

/** Сбрасывает состояние у всех View, которые обходит [ViewTreeWalker] от этой View. */
fun View.resetViewTree() { ViewTreeWalker.walk(this).forEach { it.getViewTag().reset() } }

/** Сбрасывает состояние у всех View, которые обходит [ViewGroupWalker] от этой группы. */
fun ViewGroup.resetGroupTree() { ViewGroupWalker.walk(this).forEach { it.getViewTag().reset() } }

/** Получает (или создаёт) per-view состояние через android tag. */
private fun View.getViewTag(): ViewTagState {
    // The state is created on first access and stored, so later calls reuse the same object.
    return (this.getTag(tagKey) as ViewTagState?) ?: ViewTagState().also { this.setTag(tagKey, it) }
}

/** Записывает флаг в android tag View. */
fun View.setFlag(v: Boolean) { this.setTag(flagKey, v) }
