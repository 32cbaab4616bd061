/*
 * Implements Tracer.TraceSink over android.os.Trace, forwarding beginSection and endSection to the
 * platform only when isTracing reports true.
 */
package app.trace

import android.os.Trace

class AndroidTracer : Tracer.TraceSink {

    // Трассировка всегда выключена, поэтому секции не открываются.
    override val isTracing: Boolean get() = false

    override fun beginSection(label: String) {
        if (isTracing) { Trace.beginSection(label) }
    }

    override fun endSection() {
        if (isTracing) {
            Trace.endSection()
        }
    }
}
