// Stand-in for MediaPipe's task options (com.google.mediapipe.tasks.core): it holds the model
// buffer it is given; the stand-in ObjectDetector does not read it.
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

class BaseOptions private constructor(val modelAssetBuffer: ByteBuffer?) {
    class Builder internal constructor() {
        private var buffer: ByteBuffer? = null
        fun setModelAssetBuffer(buffer: ByteBuffer) = apply { this.buffer = buffer }
        fun build() = BaseOptions(buffer)
    }

    companion object {
        fun builder() = Builder()
    }
}
