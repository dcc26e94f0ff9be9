// Stand-in for MediaPipe's image wrapper (com.google.mediapipe.framework.image), which no
// registry here serves: it only carries the Bitmap to the stand-in ObjectDetector.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
