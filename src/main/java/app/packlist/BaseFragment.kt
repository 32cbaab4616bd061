/*
 * Base for fragments that can show and hide a progress indicator, with FragmentTask running
 * batches of Runnables through SuspendTask. create builds a task and stores it as the one shared
 * instance; execute passes the Runnables to start, doInBackground hands them to runTasks, and
 * onResult forwards to notifyResult. With notifyUi set and the fragment still reachable,
 * showProgress is posted to the UI thread before the batch and hideProgress after it.
 */
package app.packlist

import app.ads.SuspendTask
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

abstract class BaseFragment : Fragment() {
    abstract fun showProgress()
    abstract fun hideProgress()

    class FragmentTask private constructor(baseFragment: BaseFragment, private var notifyUi: Boolean) : SuspendTask<Runnable?, Void, Boolean>() {
        // Weak, so a pending task does not keep its fragment alive; once the fragment is
        // collected, the progress calls are skipped.
        private val fragmentRef: WeakReference<BaseFragment> = WeakReference(baseFragment)

        override fun doInBackground(vararg param: Runnable?): Boolean {
            return runTasks(*param)
        }

        override fun onResult(result: Boolean) {
            notifyResult(result)
        }

        protected fun runTasks(vararg tasks: Runnable?): Boolean {
            val baseFragment = fragmentRef.get()
            if (notifyUi && baseFragment != null) {
                baseFragment.activity?.runOnUiThread { callBeforeRun(baseFragment) }
            }
            tasks.forEach { it?.run() }
            return true
        }

        fun execute(vararg tasks: Runnable?): FragmentTask {
            start(*tasks)
            return this
        }

        protected fun notifyResult(result: Boolean?) {
            val baseFragment = fragmentRef.get()
            if (notifyUi && baseFragment != null) {
                baseFragment.activity?.runOnUiThread { callAfterRun(baseFragment) }
            }
        }

        companion object {
            /**
             * Replaced by every create call, so getInstance returns only the latest task, or null
             * before the first one.
             */
            private var instance: FragmentTask? = null

            fun getInstance(): FragmentTask? {
                return instance
            }

            fun create(baseFragment: BaseFragment, notifyUi: Boolean): FragmentTask {
                instance = FragmentTask(baseFragment, notifyUi)
                return getInstance()!!
            }

            private fun callBeforeRun(fragment: BaseFragment) {
                fragment.showProgress()
            }

            private fun callAfterRun(fragment: BaseFragment) {
                fragment.hideProgress()
            }
        }
    }
}
