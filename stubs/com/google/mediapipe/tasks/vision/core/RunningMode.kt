// Stand-in for MediaPipe's RunningMode (see objectdetector/ObjectDetector.kt).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
