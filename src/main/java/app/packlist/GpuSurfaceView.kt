/*
 * GL surface that benchmarks the GPU once and lets callers defer work until the result exists:
 * runWhenReady queues a Runnable while the level is UNKNOWN, and the renderer's ready callback
 * drains the queue on the GL thread.
 */
package app.packlist

import android.content.Context
import android.opengl.GLSurfaceView

import app.packlist.GpuBenchmarkRenderer.Companion.PerformanceLevel

class GpuSurfaceView(context: Context) : GLSurfaceView(context) {
    private val renderer: GpuBenchmarkRenderer

    init {
        setEGLContextClientVersion(2)
        renderer = GpuBenchmarkRenderer(context,
            Runnable { drainPending() })
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    private val pending = ArrayList<Runnable>()

    private fun drainPending() {
        // Performance is already set when this runs, so a caller checking under the same lock is
        // either queued before the drain or sees a known level and runs directly.
        synchronized(pending) {
            for (r in pending) r.run()
            pending.clear()
        }
    }

    fun runWhenReady(r: Runnable) {
        synchronized(pending) {
            if (renderingPerformance == PerformanceLevel.UNKNOWN) {
                pending.add(r)
                return
            }
        }
        r.run()
    }

    val gpuVendor: String
        get() = renderer.getGpuVendor()

    val gpuRenderer: String
        get() = renderer.getGpuRenderer()

    val glVersion: String
        get() = renderer.getGlVersion()

    val renderingPerformance: PerformanceLevel
        get() = renderer.getRenderingPerformance()
}
