/*
 * Reports whether a context is a Service, unwrapping at most one ContextThemeWrapper layer first.
 */
package app.gif

import android.app.Service
import android.content.Context
import android.view.ContextThemeWrapper

object ServiceContextChecker {
    fun isServiceContext(context: Context): Boolean {
        val unwrapped = if (context is ContextThemeWrapper) context.baseContext else context
        return Service::class.java.isInstance(unwrapped)
    }
}
