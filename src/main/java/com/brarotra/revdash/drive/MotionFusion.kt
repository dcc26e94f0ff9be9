package com.brarotra.revdash.drive

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * 가속도계만으로 전후축 가속도와 jerk를 추정한다.
 *
 * 방향은 중력 저역통과로 추적해서 축 부호 추측 없이 수평 가속을 구한다.
 * 전후축 = 기준 가속도로 가중 누적한 수평 가속 벡터의 방향.
 * 신뢰도 = 누적 벡터 크기 / 누적 질량.
 */
class MotionFusion {
    private val g = FloatArray(3)
    private var gInit = false
    private val gCal = FloatArray(3)
    private val f = FloatArray(3)  // 기준 가속도로 가중 누적한 수평 가속 → 전후축 방향
    private var mass = 0f
    private var refAccel = 0f
    private var prevRaw = 0f
    var calibrated = false; private set
    var confidence = 0f; private set
    var forwardAccel = 0f; private set   // 전후축, EMA τ≈0.04s
    var jerk = 0f; private set           // 전후축, m/s³, EMA τ≈0.06s
    var lastAt = -1.0; private set       // 마지막 샘플 시각(초)

    fun setReference(a: Float) {
        refAccel = a
    }

    fun reset() {
        gInit = false; f.fill(0f); mass = 0f
        calibrated = false; confidence = 0f; forwardAccel = 0f; jerk = 0f; lastT = -1.0
    }

    private var lastT = -1.0
    fun onAccel(x: Float, y: Float, z: Float, t: Double) {
        // The first sample assumes 20 ms. Later gaps are clamped to 1 ms to 0.5 s, so a stall
        // cannot wipe the filters in one step.
        val dt = if (lastT < 0) 0.02f else (t - lastT).toFloat().coerceIn(0.001f, 0.5f)
        lastT = t; lastAt = t
        if (!gInit) {
            g[0] = x; g[1] = y; g[2] = z; gInit = true
            return
        }
        // 중력 추적 τ≈3s
        val k = 1f - exp(-dt / 3f)
        // At dt 0.01 s, k ≈ 0.0033, so gravity follows tilt over seconds while braking pulses
        // barely move it.
        g[0] += (x - g[0]) * k; g[1] += (y - g[1]) * k; g[2] += (z - g[2]) * k
        val gm = sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2])
        // The unit direction is only formed when the gravity estimate is at least 5 m/s².
        if (gm < 5f) return
        val ux = g[0] / gm; val uy = g[1] / gm; val uz = g[2] / gm
        // 선형가속 = 측정 - 중력 추정. 수직 성분 제거 → 수평 가속
        val ax = x - g[0]; val ay = y - g[1]; val az = z - g[2]
        val vert = ax * ux + ay * uy + az * uz
        val hx0 = ax - ux * vert; val hy0 = ay - uy * vert; val hz0 = az - uz * vert

        // 재정렬 감지: 보정 시점의 중력 방향과 30° 넘게 벌어지면 초기화
        if (calibrated) {
            val dot = gCal[0] * ux + gCal[1] * uy + gCal[2] * uz
            // 0.866 ≈ cos 30°.
            if (dot < 0.866f) { f.fill(0f); mass = 0f; calibrated = false; confidence = 0f }
        }
        // 누적값 감쇠 τ≈2분: 오래된 방향 정보가 천천히 잊혀짐
        val dec = exp(-dt / 120f)
        f[0] *= dec; f[1] *= dec; f[2] *= dec; mass *= dec

        // 기준 가속도 |a|>0.6m/s²일 때만 수평 가속을 기준 가속도로 가중 누적
        if (abs(refAccel) > 0.6f) {
            val hm = sqrt(hx0 * hx0 + hy0 * hy0 + hz0 * hz0)
            // Multiplying by refAccel flips braking samples, so acceleration and braking both add
            // toward the same forward direction. Mass grows by |h|·|ref|·dt, so fm / mass stays at
            // or below 1 and reaches 1 only when all contributions agree.
            if (hm > 0.15f) { f[0] += hx0 * refAccel * dt; f[1] += hy0 * refAccel * dt; f[2] += hz0 * refAccel * dt; mass += hm * abs(refAccel) * dt }
        }
        // 누적 벡터에서 수직 성분 제거
        val fVert = f[0] * ux + f[1] * uy + f[2] * uz
        f[0] -= fVert * ux; f[1] -= fVert * uy; f[2] -= fVert * uz
        val fm = sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2])
        confidence = if (mass > 0.01f) (fm / mass).coerceIn(0f, 1f) else 0f
        val wasCal = calibrated
        // Both a large enough vector and consistent direction are required.
        calibrated = fm > 1.5f && confidence > 0.5f
        // The gravity direction is captured only on the uncalibrated-to-calibrated transition,
        // which is the reference for the 30° check.
        if (calibrated && !wasCal) { gCal[0] = ux; gCal[1] = uy; gCal[2] = uz }

        if (!calibrated || fm < 1e-3f) {
            // While uncalibrated, output fades with τ 0.3 s and jerk is zeroed.
            forwardAccel *= exp(-dt / 0.3f); jerk = 0f
            return
        }
        // Projects the horizontal acceleration onto the unit forward axis f / fm.
        val raw = ((hx0 * f[0] + hy0 * f[1] + hz0 * f[2]) / fm).coerceIn(-12f, 12f)
        // τ=0.04s
        val sA = 1f - exp(-dt / 0.04f)
        val prev = forwardAccel
        forwardAccel += (raw - forwardAccel) * sA
        // Jerk differentiates the smoothed acceleration, not raw, and clamps to ±40 before its own
        // smoothing.
        jerk += (((forwardAccel - prev) / dt).coerceIn(-40f, 40f) - jerk) * (1f - exp(-dt / 0.06f))
        prevRaw = raw
    }
}
