/*
 * Passes each progress report, as current of total, to CombineStickersActivity.updateProgress on
 * the UI thread, the same as ProgressUiCallback.
 */
package alpha.combine.activity

import alpha.draw.store.AppExecutors.ProgressListener

internal class ProgressUiListener(
    private val activity: CombineStickersActivity,
) : ProgressListener {

    override fun onProgress(current: Int, total: Int) {
        // Called from the UI thread, this runs the update at once; from any other thread, it is
        // posted.
        activity.runOnUiThread { dispatchUpdate(activity, current, total) }
    }

    private companion object {
        private fun dispatchUpdate(activity: CombineStickersActivity, current: Int, total: Int) {
            CombineStickersActivity.updateProgress(activity, current, total)
        }
    }
}
