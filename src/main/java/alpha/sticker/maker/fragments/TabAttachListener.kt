/*
 * When the tab layout is attached to a window, it takes the layout's first child as the tab strip
 * and gives the tab at index 3 weight 0 and wrap-content width. That tab then keeps its own size
 * instead of sharing the strip's width. It expects a ViewGroup whose first child is a LinearLayout
 * with at least four children.
 */
package alpha.sticker.maker.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class TabAttachListener : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        val tabStrip = (view as ViewGroup).getChildAt(0) as LinearLayout
        val whatsAppTab = tabStrip.getChildAt(3)
        val whatsAppTabLayoutParams = whatsAppTab.layoutParams as LinearLayout.LayoutParams
        whatsAppTabLayoutParams.weight = 0f
        whatsAppTabLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        whatsAppTab.layoutParams = whatsAppTabLayoutParams
    }

    override fun onViewDetachedFromWindow(view: View) {
    }

}
