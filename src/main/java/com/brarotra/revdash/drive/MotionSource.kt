/*
 * Forwards accelerometer samples, with timestamps converted from nanoseconds to seconds, into one
 * MotionFusion while holding that object's lock, so readers of fusion must lock it too. The
 * started flag turns repeated start or stop calls into no-ops; without an accelerometer, start
 * returns early and available is false.
 */
package com.brarotra.revdash.drive

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** 가속도계 샘플을 MotionFusion에 공급 */
class MotionSource(context: Context) {
    private val sm = context.getSystemService(SensorManager::class.java)
    private val sensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val fusion = MotionFusion()
    private var started = false

    val available get() = sensor != null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // fusion 접근은 fusion 객체로 동기화
            synchronized(fusion) { fusion.onAccel(e.values[0], e.values[1], e.values[2], e.timestamp / 1e9) }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun start() {
        if (started) return
        val s = sensor ?: return
        // The rate argument is a sampling period in microseconds, a hint the system may not follow
        // exactly.
        sm?.registerListener(listener, s, 10_000)  // 10ms
        started = true
    }

    fun stop() {
        if (!started) return
        sm?.unregisterListener(listener)
        started = false
    }
}
