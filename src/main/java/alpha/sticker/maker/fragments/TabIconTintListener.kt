package alpha.sticker.maker.fragments

import alpha.sticker.maker.R

import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.google.android.material.tabs.TabLayout

/**
 * Applies the same icon rules as configureTab to the tab at index 3: selecting sets the filled icon
 * with no tint, and unselecting sets the outline icon tinted with the text colour.
 */
class TabIconTintListener(private val view: View, private val layout: TabLayout) : TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab?) { /* nothing to do here */
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            if (it.position == 3) {
                it.setIcon(AppCompatResources.getDrawable(view.context, R.drawable.ic_whatsapp_icon))
                it.icon?.colorFilter = null
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.let {
            if (it.position == 3) {
                it.setIcon(AppCompatResources.getDrawable(view.context, R.drawable.ic_whatsapp_icon_tab_outline))

                it.icon?.let { drawable ->
                    val tintColor: Int? = if (layout.getTabTextColors() != null)
                        layout.getTabTextColors()?.defaultColor
                    else
                        ContextCompat.getColor(view.context, R.color.colorPrimaryDark)

                    drawable.colorFilter = tintColor?.let { color ->
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN)
                    }
                }
            }
        }
    }
}
