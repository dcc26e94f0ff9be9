// Stand-in for MediaPipe's object detector (com.google.mediapipe.tasks.vision.objectdetector):
// no served package runs the EfficientDet model, so this plain stand-in reports one "car" whose
// bounding box is the box around the frame's dark pixels, and nothing when the frame has none.
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class ObjectDetectorResult(private val detections: List<Detection>) {
    fun detections() = detections
}

class ObjectDetector private constructor(private val options: ObjectDetectorOptions) {

    fun detect(image: MPImage): ObjectDetectorResult {
        val bm = image.bitmap
        val w = bm.width; val h = bm.height
        val px = IntArray(w * h).also { bm.getPixels(it, 0, w, 0, 0, w, h) }
        var left = w; var top = h; var right = -1; var bottom = -1
        for (y in 0 until h) for (x in 0 until w) {
            val c = px[y * w + x]
            if (Color.red(c) + Color.green(c) + Color.blue(c) < DARK) {
                if (x < left) left = x; if (x > right) right = x
                if (y < top) top = y; if (y > bottom) bottom = y
            }
        }
        if (right < 0 || "car" !in options.allowlist) return ObjectDetectorResult(emptyList())
        val box = RectF(left.toFloat(), top.toFloat(), right + 1f, bottom + 1f)
        return ObjectDetectorResult(listOf(Detection(listOf(Category("car", 0.9f)), box)))
    }

    class ObjectDetectorOptions private constructor(val allowlist: List<String>) {
        class Builder internal constructor() {
            private var allow = listOf("car")
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setMaxResults(n: Int) = this
            fun setScoreThreshold(t: Float) = this
            fun setCategoryAllowlist(list: List<String>) = apply { allow = list }
            fun build() = ObjectDetectorOptions(allow)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        /** Sum of the three channels below which a pixel counts as dark. */
        private const val DARK = 3 * 60

        fun createFromOptions(context: Context, options: ObjectDetectorOptions) = ObjectDetector(options)
    }
}
