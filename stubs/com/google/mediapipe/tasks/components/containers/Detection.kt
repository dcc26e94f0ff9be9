// Stand-in for MediaPipe's detection containers (see objectdetector/ObjectDetector.kt).
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF

/**
 * Unlike MediaPipe's Category, built by Category.create with an index and display name, this stub
 * keeps only name and score.
 */
class Category(private val name: String, private val score: Float) {
    fun categoryName() = name
    fun score() = score
}

class Detection(private val categories: List<Category>, private val box: RectF) {
    fun categories() = categories
    fun boundingBox() = box
}
