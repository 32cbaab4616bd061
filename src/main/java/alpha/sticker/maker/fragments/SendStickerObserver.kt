/*
 * Sends a file that arrived while MainPagerFragment had no view. At the first ON_START it posts
 * sendStickerFile, with the stored file and pack id, to the UI thread and then unregisters, so the
 * file is sent once.
 */
package alpha.sticker.maker.fragments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import java.io.File

class SendStickerObserver(
    private val fragment: MainPagerFragment,
    private val file: File,
    private val packId: String?
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            fragment.activity?.runOnUiThread {
                fragment.sendStickerFile(file, packId)
            }
            fragment.lifecycle.removeObserver(this)
        }
    }
}
