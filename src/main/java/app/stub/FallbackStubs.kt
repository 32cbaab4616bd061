package app.stub

/**
 * Hooks that do nothing: runnables pass through unchanged and lookups return null.
 */
object FallbackStubs {
    @JvmStatic
    fun wrapRunnable(runnable: Runnable?, tag: String?): Runnable? = runnable

    /**
     * Always reports false, so the hooks here are never the supported path.
     */
    @JvmStatic
    fun isSupported(): Boolean = false

    /**
     * Errors passed in are dropped without any output.
     */
    @JvmStatic
    fun reportError(value: Any?, th: Throwable) {}

    @JvmStatic
    fun findValue(key: String?): Any? = null

    @JvmStatic
    fun resolveValue(context: Any?, tag: String?): Any? = null

    @JvmStatic
    fun consume(value: Any?) {}
}
