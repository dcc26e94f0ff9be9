package com.brarotra.revdash.drive

import kotlin.math.sqrt

/**
 * 외부 소스 가속도 신호와 IMU 가속도를 최근 구간 동안 저장하고, 상호상관으로 래그를 찾는다.
 * 두 신호가 모두 충분히 변동할 때만 — 정속 달리는 중 0 근처 평탄 구간은 자동 제외됨.
 */
class LagEstimator(private val stepSec: Float = 0.05f, windowSec: Float = 40f) {
    /**
     * With the defaults, 40 / 0.05 gives a ring of 800 slots per signal.
     */
    private val n = (windowSec / stepSec).toInt()
    private val imu = FloatArray(n)
    private val src = FloatArray(n)
    private var head = 0
    private var filled = 0
    private var acc = 0f
    private var imuSum = 0f
    private var srcSum = 0f
    private var cnt = 0

    fun push(dt: Float, imuAccel: Float, srcAccel: Float) {
        imuSum += imuAccel; srcSum += srcAccel; cnt++; acc += dt
        // Raw samples are averaged into one slot per stepSec. Resetting acc to zero drops the
        // overshoot, so slots can be slightly longer than stepSec.
        if (acc < stepSec) return
        acc = 0f
        imu[head] = imuSum / cnt; src[head] = srcSum / cnt
        imuSum = 0f; srcSum = 0f; cnt = 0
        head = (head + 1) % n
        if (filled < n) filled++
    }

    /** @return (lagMs, 최대 상관) — lag>0 이면 소스 신호가 IMU보다 lag만큼 늦음. 신뢰 불가면 null */
    fun estimate(maxLagSec: Float = 1.5f): Pair<Int, Float>? {
        // At least 10 s of history is needed (200 slots at 0.05 s).
        if (filled < (10f / stepSec).toInt()) return null
        val maxLag = (maxLagSec / stepSec).toInt()
        val len = filled - maxLag
        if (len < 100) return null
        // Index 0 is the oldest stored slot. The double modulo keeps the index non-negative when
        // head - filled is negative.
        fun s(a: FloatArray, i: Int): Float { val j = ((head - filled + i) % n + n) % n; return a[j] }
        var ms = 0f; var mi = 0f
        for (i in maxLag until filled) { ms += s(src, i); mi += s(imu, i) }
        ms /= len; mi /= len
        var vs = 0f; var vi = 0f
        for (i in maxLag until filled) {
            val a = s(src, i) - ms; val b = s(imu, i) - mi; vs += a * a; vi += b * b
        }
        vs /= len; vi /= len
        val sdS = sqrt(vs); val sdI = sqrt(vi)
        if (sdS < 0.25f || sdI < 0.25f) return null  // 둘 중 하나라도 안 움직임
        var bestR = -2f; var bestW = 0
        // Starting i at maxLag keeps i - w at 0 or above for every shift. Source at i is paired
        // with IMU at i - w, so w counts steps the source trails the IMU. For example, bestW 6
        // gives 300 ms.
        for (w in 0..maxLag) {
            var sum = 0f
            for (i in maxLag until filled) {
                sum += (s(src, i) - ms) * (s(imu, i - w) - mi)
            }
            // This is a Pearson coefficient in [-1, 1]. bestR starting at -2 ensures w = 0 is
            // always taken first.
            val r = sum / (len * sdS * sdI)
            if (r > bestR) { bestR = r; bestW = w }
        }
        return (bestW * stepSec * 1000).toInt() to bestR
    }
}
