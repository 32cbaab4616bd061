/*
 * One-shot lifecycle observer: on the first ON_START it runs the given action, then unregisters
 * itself from the fragment's lifecycle so later starts do nothing.
 */
package app.packlist

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnStartObserver(private val onStart: Runnable, private val fragment: CommunityPackListFragment) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            onStart.run()
            fragment.lifecycle.removeObserver(this)
        }
    }
}
