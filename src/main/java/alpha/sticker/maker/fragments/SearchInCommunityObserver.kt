/*
 * Runs a deferred action once, at the first ON_START of MainPagerFragment's lifecycle, and then
 * unregisters itself; the fragment uses it for requests made before its view exists.
 */
package alpha.sticker.maker.fragments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SearchInCommunityObserver(
    private val runnable: Runnable,
    private val fragment: MainPagerFragment
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            runnable.run()
            fragment.lifecycle.removeObserver(this)
        }
    }
}
