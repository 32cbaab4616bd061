/*
 * Runs ML Kit subject segmentation on a bitmap and reports the outcome asynchronously through a
 * SegmentationCallback. The segmenter client is kept between calls and rebuilt only when the
 * requested confidence flag differs from the one stored in confidenceEnabled. On success,
 * renderMask turns each subject's confidence mask into a full-size alpha mask, and scaleSubjects
 * shrinks subject bitmaps to maxSubjectSize. Both results are wrapped in MaskResult.
 */
package app.segmentation

import android.graphics.Bitmap
import android.graphics.Color
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.Subject as SegmentedSubject
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import masking.SegmentationCallback
import masking.SegmentationMask
import masking.Subject

class SelfieSegmenter {

    private var segmenter: SubjectSegmenter = createSegmenter(true)
    /**
     * This runs after segmenter's initializer and overwrites the value that createSegmenter stored
     * there; both are true, so they agree.
     */
    private var confidenceEnabled: Boolean = true

    val isSupported: Boolean get() = true

    fun segment(
        source: Bitmap,
        withConfidence: Boolean,
        maxSubjectSize: Int?,
        subjects: List<Subject>?,
        callback: SegmentationCallback
    ) {
        // The old client is closed before being replaced by one built with the new flag.
        if (withConfidence != confidenceEnabled) {
            segmenter.close()
            segmenter = createSegmenter(withConfidence)
        }
        val image = InputImage.fromBitmap(source, 0)
        val task = segmenter.process(image)
        // segment returns before either listener fires; the callback receives the result later.
        task
            .addOnSuccessListener { result ->
                buildResult(source, subjects, withConfidence, maxSubjectSize, callback, result)
            }
            .addOnFailureListener { e -> callback.onFailure(e) }
    }

    private fun createSegmenter(withConfidence: Boolean): SubjectSegmenter {
        // This records the flag so segment can tell when a rebuild is needed.
        confidenceEnabled = withConfidence

        // The confidence mask is requested in both modes, but subject bitmaps are requested only
        // when confidence is on.
        val builder = SubjectSegmenterOptions.Builder().enableMultipleSubjects(
            SubjectSegmenterOptions.SubjectResultOptions.Builder().enableConfidenceMask()
                .apply { if (withConfidence) this.enableSubjectBitmap() }
                .build()
        )
        val options = builder.build()

        return SubjectSegmentation.getClient(options)
    }

    private fun buildResult(
        source: Bitmap,
        subjects: List<Subject>?,
        withConfidence: Boolean,
        maxSubjectSize: Int?,
        callback: SegmentationCallback,
        result: SubjectSegmentationResult
    ) {
        val maskBitmap = renderMask(result.subjects, source.width, source.height, subjects)
        // Subject bitmaps are requested from the client only in confidence mode, so otherwise the
        // list stays empty.
        val subjectBitmaps =
            if (withConfidence) scaleSubjects(result.subjects, maxSubjectSize) else emptyList()
        callback.onSuccess(MaskResult(maskBitmap, subjectBitmaps))
    }

    private fun renderMask(
        maskValues: List<SegmentedSubject>,
        width: Int,
        height: Int,
        subjects: List<Subject>?
    ): Bitmap {
        // The mask starts as opaque black, and subjects punch transparency into it.
        val pixels = IntArray(width * height) { Color.argb(255, 0, 0, 0) }
        // This counts only subjects that have a mask, because continue skips the increment.
        var index = 0
        for (subject in maskValues) {
            val buffer = subject.confidenceMask ?: continue
            // Субъекты, перечисленные в subjects, из маски не вырезаются.
            val isSubject = subjects != null && subjects.any { subj -> subj.index == index }
            if (!isSubject) {
                val rows = subject.height
                val columns = subject.width
                for (y in 0 until rows) {
                    for (x in 0 until columns) {
                        // Each get() reads the next float and advances the buffer, one value per
                        // pixel of the subject's box in row order.
                        val value = buffer.get().toDouble()
                        // This shifts box-local x and y by the subject's start offset into
                        // full-image coordinates.
                        val pixelIndex = (subject.startY + y) * width + (subject.startX + x)
                        // Only still-opaque pixels are written, so where boxes overlap, the first
                        // subject that clears a pixel wins.
                        if (Color.alpha(pixels[pixelIndex]) == 255) {
                            // Уверенность < 0.5 — пиксель непрозрачен, от 0.7 — прозрачен, между ними — плавный переход.
                            var alpha = 255
                            // For example, 0.3 gives alpha 255, 0.6 gives (255*0.4).toInt() = 102,
                            // and 0.8 gives 0.
                            if (value >= 0.5) {
                                alpha = 0
                                if (value < 0.7) alpha = (255 * (1 - value)).toInt()
                            }
                            pixels[pixelIndex] = Color.argb(alpha, 0, 0, 0)
                        }
                    }
                }
                // This returns the buffer position to zero after the full read.
                buffer.rewind()
            }
            index++
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun scaleSubjects(
        subjects: List<SegmentedSubject>,
        maxSubjectSize: Int?
    ): List<Bitmap> {
        val result = ArrayList<Bitmap>()
        for (subject in subjects) {
            if (subject.confidenceMask == null) continue
            var bitmap: Bitmap? = subject.bitmap ?: continue
            // For example, 800x600 with a maximum of 400 becomes 400x300, and 600x800 becomes
            // 300x400; square bitmaps take the else branches and become max by max.
            if (maxSubjectSize != null && maxOf(bitmap!!.width, bitmap.height) > maxSubjectSize) {
                val width =
                    if (bitmap.width > bitmap.height) maxSubjectSize else bitmap.width * maxSubjectSize / bitmap.height
                val height =
                    if (bitmap.width > bitmap.height) bitmap.height * maxSubjectSize / bitmap.width else maxSubjectSize
                val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
                // The original is recycled only when createScaledBitmap returned a different
                // object.
                if (bitmap != scaled && !bitmap.isRecycled) bitmap.recycle()
                bitmap = scaled
            }
            if (bitmap != null) result.add(bitmap)
        }
        return result
    }

    private class MaskResult(
        private val mask: Bitmap,
        private val subjects: List<Bitmap>
    ) : SegmentationMask {

        override fun getMask(): Bitmap = mask

        /**
         * Indices follow list position, so they run from 0 upward.
         */
        override fun getSubjects2(): List<Subject> {
            val list = ArrayList<Subject>()
            var index = 0
            for (bitmap in subjects) {
                list.add(IndexedSubject(bitmap, index))
                index++
            }
            return list
        }

        private class IndexedSubject(
            private val bitmap: Bitmap,
            private val index: Int
        ) : Subject {
            override fun getBitmap(): Bitmap = bitmap
            override fun getIndex(): Int = index
        }
    }
}
