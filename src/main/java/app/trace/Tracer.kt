package app.trace

object Tracer {

    // TraceSink, создаваемый при первом обращении.
    private var cachedSink: Tracer.TraceSink? = null

    /** Открывает именованную trace-секцию для профилирования. */
    @JvmStatic
    fun beginSection(label: String) {
        getSink().beginSection(label)
    }

    /** Закрывает текущую trace-секцию. */
    @JvmStatic
    fun endSection() {
        getSink().endSection()
    }

    /** Включена ли трассировка у текущего TraceSink. */
    @JvmStatic
    val isTracingEnabled: Boolean
        get() = getSink().isTracing

    /**
     * The sink is created on first use. Later calls return the cached AndroidTracer.
     */
    private fun getSink(): Tracer.TraceSink {
        return cachedSink ?: synchronized(Tracer::class.java) {
            AndroidTracer().also { cachedSink = it }
        }
    }

    /**
     * A fixed no-op instance, exposed as a static field for Java callers.
     */
    @JvmField
    val factory: TraceFactory = NoOpTraceFactory()

    /** Пустая реализация [TraceFactory]. */
    private class NoOpTraceFactory : TraceFactory

    interface TraceFactory

    /**
     * isTracing decides whether section calls reach the platform tracer.
     */
    interface TraceSink {
        val isTracing: Boolean
        fun beginSection(label: String)
        fun endSection()
    }
}
