/*
 * Runs doInBackground on Dispatchers.IO inside GlobalScope and hands its result to onResult on the
 * main thread, after onStart has run on the main thread. start launches this chain; cancel sets a
 * flag that stops execution if it has not begun and suppresses onResult, and cancels the job when
 * allowed.
 */
package app.ads

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class SuspendTask<Params, Progress, Result> {
    private var cancelRequested = false
    lateinit var job: Job
    var result: Result? = null

    val isCancelRequested get() = cancelRequested
    val isCancelled get() = cancelRequested || (::job.isInitialized && job.isCancelled)

    /**
     * Returns false only when the job has already completed. With mayInterruptIfRunning false a running job keeps
     * going, but onResult is still suppressed.
     */
    fun cancel(mayInterruptIfRunning: Boolean): Boolean {

        cancelRequested = true

        if (::job.isInitialized) {
            if (job.isCompleted) {
                return false
            }

            if ((job.isActive && mayInterruptIfRunning) || // running
                !job.isActive) { //pending
                job.cancel()
            }
        }

        return true
    }


    private suspend fun executeAsync(vararg params: Params) {
        if (cancelRequested) {
            return
        }
        // Run on background thread
        val deferred = GlobalScope.async(Dispatchers.IO) {
            result = doInBackground(*params)
        }
        // job is assigned only here, so a cancel before this point just raises the flag, which
        // executeAsync checks on entry.
        job = deferred
        // await rethrows a CancellationException if the job was cancelled, or the exception thrown
        // by doInBackground, and in either case the main-thread launch below is not reached.
        deferred.await()

        GlobalScope.launch(Dispatchers.Main) {
            if (!isCancelRequested) {
                @Suppress("UNCHECKED_CAST")
                onResult(result as Result)
            }
        }
    }

    protected open fun onStart() {
    }

    protected abstract fun doInBackground(vararg params: Params): Result

    protected open fun onResult(result: Result) {
    }


    fun start(vararg input: Params) {

        // Run on UI thread
        GlobalScope.launch(Dispatchers.Main) {
            onStart()
            executeAsync(*input)
        }
    }
}
