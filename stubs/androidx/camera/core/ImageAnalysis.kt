// Stand-in for CameraX's core classes (androidx.camera.core), which no registry here serves.
// A camera is a device, so this is a plain stand-in: while bound (see ProcessCameraProvider),
// ImageAnalysis hands frames to its analyzer on the given executor, a few per second. Each frame
// is the image file that the system property revdash.camera names, or a plain grey frame.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(private val bitmap: Bitmap) : AutoCloseable {
    val imageInfo = ImageInfo(0)

    fun toBitmap(): Bitmap = bitmap

    override fun close() {}
}

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var target: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { target = executor to analyzer }

    /** One frame to the analyzer, from the camera file or a plain grey picture. */
    internal fun deliver() {
        val (executor, analyzer) = target ?: return
        val file = System.getProperty("revdash.camera")
        val bitmap = file?.let { BitmapFactory.decodeFile(it) }
            ?: Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        executor.execute { analyzer.analyze(ImageProxy(bitmap)) }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}
