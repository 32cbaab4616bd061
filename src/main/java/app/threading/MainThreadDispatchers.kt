/*
 * Builds a Handler on a given Looper, optionally posting asynchronous messages, and exposes
 * mainDispatcher, a HandlerDispatcher on the main looper created with async enabled. Choosing
 * async depends on the API level and on reflection, with a plain Handler as the fallback.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadDispatchers {
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates a [Handler] for [looper]; when [async] is set, the handler posts asynchronous messages.
     */
    @JvmStatic
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        // Without async a plain Handler is enough and no reflection is needed.
        if (!async) return Handler(looper)

        // From API 28, Handler.createAsync is looked up reflectively and called statically (null
        // receiver) to get the asynchronous handler.
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }

        // Older releases use the hidden (Looper, Callback, boolean) constructor; if it is absent,
        // a plain synchronous Handler is returned instead, and other reflection errors propagate
        // to the caller.
        return try {
            val ctor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                java.lang.Boolean.TYPE
            )
            ctor.newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            Handler(looper)
        }
    }

    @JvmField
    val mainDispatcher: MainThreadDispatcher? = runCatching {
        // runCatching turns any failure while building the handler or dispatcher into a null
        // mainDispatcher, so callers must handle null.
        HandlerDispatcher(createMainHandler(Looper.getMainLooper(), true))
    }.getOrNull()
}
