/*
 * Sizes the square bottom layout once, after a global layout pass. It fills the space in the
 * footer below the draw view's top, less the layer preview and its top margin, and never drops
 * below a minimum dimension.
 */
package alpha.combine.activity

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import alpha.sticker.maker.R

internal class PreviewResizeListener(
    private val view: View,
    private val activity: CombineStickersActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Unregistering first keeps this to a single run, so the layout pass started by
        // requestLayout below does not resize again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val rect = Rect()
        CombineStickersActivity.getBinding(activity).drawView.getDrawingRect(rect)
        val footer = CombineStickersActivity.getBinding(activity).footerLayout
        // Maps the draw view's rect into footer coordinates, so rect.top is its distance from the
        // footer's top; drawView must be a descendant of footer.
        footer.offsetDescendantRectToMyCoords(CombineStickersActivity.getBinding(activity).drawView, rect)
        val width = CombineStickersActivity.getBinding(activity).bottomLayout.width
        val heightBelowDrawTop = CombineStickersActivity.getBinding(activity).footerLayout.height - rect.top
        val height = CombineStickersActivity.getBinding(activity).layerPreview.height
        val layoutParams = CombineStickersActivity.getBinding(activity).layerPreview.layoutParams
        val params = (layoutParams as? ViewGroup.MarginLayoutParams)
        // Example: footer height 900, rect.top 100, preview height 200 and margin 20 give 580;
        // width 500 then makes each side 500. Non-margin params count as zero margin.
        val availableHeight = heightBelowDrawTop - (height + (params?.topMargin ?: 0))
        val minPreviewSize = activity.resources.getDimensionPixelSize(R.dimen.min_preview_size)
        // Square preview: the smaller of the available width and height, but never below the minimum size
        val layoutParams1 = CombineStickersActivity.getBinding(activity).bottomLayout.layoutParams
        if (layoutParams1 != null) {
            layoutParams1.width = Math.max(Math.min(width, availableHeight), minPreviewSize)
        }

        val layoutParams2 = CombineStickersActivity.getBinding(activity).bottomLayout.layoutParams
        if (layoutParams2 != null) {
            layoutParams2.height = Math.max(Math.min(width, availableHeight), minPreviewSize)
        }
        CombineStickersActivity.getBinding(activity).bottomLayout.requestLayout()
    }
}
