package alpha.sticker.maker.fragments

import alpha.sticker.maker.R

import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.google.android.material.tabs.TabLayout

/**
 * Applies the same icon rules as configureTab to the tab at index 3: b sets the filled icon with
 * no tint, and c sets the outline icon tinted with the text colour.
 */
class TabIconTintListener(private val view: View, private val layout: TabLayout) : TabLayout.d_2 {

    override fun a(tab: TabLayout.Tab?) { /* nothing to do here */
    }

    override fun b(tab: TabLayout.Tab?) {
        tab?.let {
            if (it.g() == 3) {
                it.setIcon(k0.a_2.b(view.context, R.drawable.ic_whatsapp_icon))
                it.f()?.colorFilter = null
            }
        }
    }

    override fun c(tab: TabLayout.Tab?) {
        tab?.let {
            if (it.g() == 3) {
                it.setIcon(k0.a_2.b(view.context, R.drawable.ic_whatsapp_icon_tab_outline))

                it.f()?.let { drawable ->
                    val blackColor: Int? = if (layout.getTabTextColors() != null)
                        layout.getTabTextColors()?.defaultColor
                    else
                        ContextCompat.getColor(view.context, R.color.colorPrimaryDark)

                    drawable.colorFilter = blackColor?.let { color ->
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN)
                    }
                }
            }
        }
    }
}
