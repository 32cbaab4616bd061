/*
 * Measures how fast the GPU draws a textured spiral and sorts the result into a performance level.
 * On surface creation it reads the driver's vendor, renderer, version and extension strings and
 * builds the TexturedPolygon on the GL thread. The first onDrawFrame times eleven
 * clear-draw-finish passes, drops the first, averages the rest into HIGH, MEDIUM or LOW and runs
 * onReady; later frames skip the benchmark. The getters return whatever has been captured, so they
 * give Unknown values before the surface exists.
 */
package app.packlist

import alpha.sticker.maker.R

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.util.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.cos
import kotlin.math.sin

class GpuBenchmarkRenderer(private val context: Context, private val onReady: Runnable) : GLSurfaceView.Renderer {
    private var vendor: String = "Unknown"
    private var renderer: String = "Unknown"
    private var version: String = "Unknown"
    private var extensions: String = "Unknown"
    /**
     * Created in onSurfaceCreated because it needs a live GL context; onDrawFrame relies on that
     * order.
     */
    private lateinit var mTexturedPoligon: TexturedPolygon
    private var performance = PerformanceLevel.UNKNOWN

    companion object {
        enum class PerformanceLevel {
            HIGH, MEDIUM, LOW, UNKNOWN
        }
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // glGetString queries the context current on this thread, so these reads belong here on
        // the GL thread rather than in the constructor.
        vendor = GLES20.glGetString(GLES20.GL_VENDOR)
        renderer = GLES20.glGetString(GLES20.GL_RENDERER)
        version = GLES20.glGetString(GLES20.GL_VERSION)
        extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)
        mTexturedPoligon = TexturedPolygon(context, R.drawable.def_sticker)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
    }

    override fun onDrawFrame(gl: GL10) {
        if(performance==PerformanceLevel.UNKNOWN){
            // Eleven slots: index 0 is a warm-up pass whose time stays 0, leaving ten measured
            // passes.
            val times=LongArray(11)
            for (i in times.indices){
                val start=System.currentTimeMillis()
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                mTexturedPoligon.draw()
                // glFinish blocks until the GPU has executed the commands, so the elapsed time
                // covers rendering and not just submission.
                GLES20.glFinish()
                val diff=System.currentTimeMillis()-start

                // first run is ignored
                if(i==0) continue
                times[i]=diff
            }

            // Integer division of the ten timings, e.g. a total of 47 ms gives 4.
            val avgTime=times.sum()/10

            // Thresholds in ms: 8 or more is LOW, 3 to 7 is MEDIUM, below 3 is HIGH, so the
            // average of 4 above lands on MEDIUM.
            this.performance=when {
                avgTime>=8L -> PerformanceLevel.LOW
                avgTime>=3L -> PerformanceLevel.MEDIUM
                else -> PerformanceLevel.HIGH
            }

            Log.d("GPUInfo","Rendering Media Time (Ms): $avgTime (${this.performance})")

            // Called on the GL thread after performance is set, so anything it runs already sees a
            // known level.
            onReady.run()
        }
    }

    fun getGpuVendor():String{
        return vendor
    }

    fun getGpuRenderer():String{
        return renderer
    }

    fun getGlVersion():String{
        return version
    }

    fun getRenderingPerformance(): PerformanceLevel {
        return performance
    }

    /**
     * Builds a 400-vertex spiral with interleaved position and texture coordinates and draws it as
     * one connected line through a single textured shader program.
     */
    private class TexturedPolygon(context: Context, textureResId: Int) {
        private val vertexShader = """
        attribute vec4 vPosition;
        attribute vec2 aTexCoord;
        varying vec2 vTexCoord;
        void main() {
            gl_Position = vPosition;
            vTexCoord = aTexCoord;
            gl_PointSize = 5.0; // Solo si usas GL_POINTS
        }
        """.trimIndent()

        private val fragmentShader = """
        precision mediump float;
        varying vec2 vTexCoord;
        uniform sampler2D uTexture;
        void main() {
            gl_FragColor = texture2D(uTexture, vTexCoord);
        }
        """.trimIndent()

        private var vertexBuffer: FloatBuffer
        private val pointCount = 400
        private var program = 0
        private var textureId = 0
        private val positionComponents = 3
        private val texComponents = 2
        private val stride = (positionComponents + texComponents) * 4 // 4 bytes per float

        init {
            val data = FloatArray(pointCount * (positionComponents + texComponents))
            for (i in 0 until pointCount) {
                // t runs from 0 up to 399/400, so the radius grows linearly toward 0.9 while the
                // angle advances 0.2 radians per vertex, about 12.7 turns over 399 steps.
                val t = i / pointCount.toFloat()
                val r = 0.9f * t
                val angle = i * 0.2f

                // POLAR X Y
                val idx = i * 5
                data[idx + 0] = cos(angle) * r // X posición
                data[idx + 1] = r * sin(angle) // Y posición
                data[idx + 2] = 0f                         // Z posición

                data[idx + 3] = t                              // U textura
                data[idx + 4] = (sin(angle) + 1f) / 2f                  // V textura
            }
            // Direct, native-order storage so GL can read the floats in place; 4 bytes per float.
            val buffer = ByteBuffer.allocateDirect(data.size * 4)
            buffer.order(ByteOrder.nativeOrder())
            vertexBuffer = buffer.asFloatBuffer()
            vertexBuffer.put(data)
            vertexBuffer.position(0)

            // Compilar shaders y crear programa
            val vShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            val fShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            program = GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, vShader)
                GLES20.glAttachShader(it, fShader)
                GLES20.glLinkProgram(it)
            }

            // Cargar textura
            textureId = loadTexture(context, textureResId)
        }

        private fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            return shader
        }

        private fun loadTexture(context: Context, resId: Int): Int {
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            // inScaled = false keeps the bitmap at its stored pixel size instead of scaling it for
            // screen density.
            val bitmap = BitmapFactory.decodeResource(context.resources, resId,
                BitmapFactory.Options().apply { inScaled = false })
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            bitmap.recycle()
            return textures[0]
        }

        fun draw() {
            GLES20.glUseProgram(program)

            val aPosition = GLES20.glGetAttribLocation(program, "vPosition")
            val aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
            val uTexture = GLES20.glGetUniformLocation(program, "uTexture")

            // Posiciones
            vertexBuffer.position(0)
            GLES20.glEnableVertexAttribArray(aPosition)
            GLES20.glVertexAttribPointer(aPosition, positionComponents, GLES20.GL_FLOAT, false, stride, vertexBuffer)

            // Coordenadas de textura
            vertexBuffer.position(positionComponents)
            GLES20.glEnableVertexAttribArray(aTexCoord)
            GLES20.glVertexAttribPointer(aTexCoord, texComponents, GLES20.GL_FLOAT, false, stride, vertexBuffer)

            // Textura
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glUniform1i(uTexture, 0)

            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, pointCount)

            GLES20.glDisableVertexAttribArray(aPosition)
            GLES20.glDisableVertexAttribArray(aTexCoord)
        }
    }
}
