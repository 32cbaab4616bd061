/*
 * Runs an action the first time the activity's lifecycle reaches ON_START, then unregisters, so
 * later starts never repeat it and other events are ignored.
 */
package alpha.combine.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class StartOnceObserver(
    private val action: Runnable,
    private val activity: CombineStickersActivity,
) : LifecycleEventObserver {

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        if (event == Lifecycle.Event.ON_START) {
            action.run()
            activity.lifecycle.removeObserver(this)
        }
    }
}
