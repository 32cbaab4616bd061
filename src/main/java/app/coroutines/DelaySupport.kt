package app.coroutines

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Zero and negative delays return at once without suspending.
 */
suspend fun delay(timeMillis: Long) {
    if (timeMillis <= 0) return

    return suspendCoroutineUninterceptedOrReturn { uninterceptedContinuation ->
        // Mode 1: the continuation can be cancelled while it waits
        val continuation = CancellableContinuationImpl<Unit>(uninterceptedContinuation.intercepted(), 1)
        continuation.initCancellability()
        // Long.MAX_VALUE is never scheduled, so it waits until cancelled
        if (timeMillis < Long.MAX_VALUE) {
            continuation.context.let { context ->
                context.getDelay().scheduleResumeAfterDelay(timeMillis, continuation)
            }
        }
        continuation.getResult()
    }
}

fun CoroutineContext.getDelay(): DelayProvider {
    // Falls back to defaultDelay when the interceptor is absent or is not a DelayProvider.
    return get(ContinuationInterceptor) as? DelayProvider ?: defaultDelay
}

// Positive durations are rounded up to whole milliseconds
fun Duration.toDelayMillis(): Long {
    return when (isPositive()) {
        // Adding 999,999 ns before truncating rounds up: 1.5 ms becomes 2 ms, 1 ns becomes 1 ms,
        // and exactly 2 ms stays 2 ms.
        true -> plus(999999L.toDuration(DurationUnit.NANOSECONDS)).inWholeMilliseconds
        false -> 0
    }
}
