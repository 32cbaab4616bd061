/*
 * A deferred value completed from outside. complete stores the value through completeValue.
 * completeExceptionally does the same after wrapping the exception in ExceptionResult.
 * getCompleted, await and onAwait read that state back cast to T.
 */
package app.coroutines

import kotlinx.coroutines.selects.SelectClause1

internal class CompletableAwaitable<T>(parent: ParentJob) : AbstractDeferred(true), DeferredApi<T> {

    init {
        initParent(parent)
    }

    override fun completeExceptionally(exception: Throwable): Boolean {
        return completeValue(ExceptionResult(exception))
    }

    override fun complete(value: T): Boolean {
        return completeValue(value)
    }

    /**
     * Returns true regardless of whether a value has been stored.
     */
    override fun isActive(): Boolean {
        return true
    }

    override fun getCompleted(): T {
        return completedState() as T
    }

    override suspend fun await(): T {
        return awaitInternal() as T
    }

    override val onAwait: SelectClause1<T>
        get() = selectAwait() as SelectClause1<T>

}
