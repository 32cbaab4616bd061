package alpha.sticker.maker

import alpha.sticker.model.StickerPack
import androidx.fragment.app.FragmentActivity

/**
 * Lets the user pick one of the editable packs, or ask for a new one, in a PackSelectDialog shown
 * over the activity.
 */
class PackSelector(private val activity: FragmentActivity) {

    interface Listener {
        fun onPackSelected(pack: StickerPack)
        fun onCreateNewPack()
    }

    /** With allowStateLoss the dialog is shown even after the activity's state was saved. */
    fun show(listener: Listener, allowStateLoss: Boolean) {
        val manager = activity.supportFragmentManager
        if (manager.isStateSaved && !allowStateLoss) return
        PackSelectDialog().showWithListener(manager, "pack_selector", object : PackSelectDialog.PackSelectListener {
            override fun onPackSelected(pack: StickerPack) = listener.onPackSelected(pack)
            override fun onCreateRequested() = listener.onCreateNewPack()
        })
    }
}
