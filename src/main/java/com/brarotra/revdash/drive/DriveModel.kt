/*
 * Turns sparse speed samples, plus optional power readings and motion-sensor acceleration, into a
 * smoothly animated engine state: speed, rpm, gear, throttle, load, limiter and overrun flags.
 * Callers push samples through the on*Sample methods and call tick once per frame with the current
 * time and frame length; tick alone advances the state. It extrapolates speed from the last
 * sample, estimates road-load power, guesses throttle from acceleration, power or the motion
 * sensor, then runs one of three rpm strategies: throttle-driven, free revving at standstill, or
 * geared with automatic shifting. Every derived value eases toward its target through exponential
 * filters scaled by dt.
 */
package com.brarotra.revdash.drive

import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.audio.EngineProfiles
import com.brarotra.revdash.audio.GearStyle
import com.brarotra.revdash.audio.RpmMode
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Wheel radius in metres, used only to turn road speed into wheel rpm for the geared branch.
 */
private const val WHEEL_RADIUS_M = 0.33f
/**
 * Rolling-resistance coefficient, drag area in square metres and vehicle mass in kilograms feed
 * the road-load power estimate.
 */
private const val CRR = 0.011f
private const val CDA = 0.62f
private const val MASS_KG = 1900.0f

/**
 * t is clamped to 0..1, so lerp(1000f, 3000f, 1.5f) returns 3000 rather than overshooting.
 */
private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t.coerceIn(0f, 1f)

class DriveModel {

    var profile: EngineProfile = EngineProfiles.default
        set(value) {
            // Setting a profile puts the gearbox back in first, so a profile with fewer ratios
            // starts from a valid index.
            field = value
            gear = 0
        }

    // Multiplier on how strongly acceleration or power maps to the throttle guess; at 2 the same
    // acceleration gives twice the slope above the base value.
    var sensitivity: Float = 1f

    // While nearly stopped, holding this drives the throttle guess to full and lets rpm climb
    // freely toward redline.
    var revHeld = false

    var speedKmh = 0f; private set
    var rpm = 0f; private set
    var gear = 0; private set
    var neutral = true; private set
    var load = 0f; private set
    val gearLabel: String
        get() = when (profile.gearStyle) {
            GearStyle.NUMBER -> if (neutral) "N" else "${gear + 1}"
            GearStyle.EV -> if (neutral) "P" else "D"
            // At 130 km/h this gives 130 / 25 = 5.2, shown as W5; the digit stops at 9 from 225
            // km/h.
            GearStyle.WARP -> "W" + (speedKmh / 25f).toInt().coerceIn(0, 9)
            GearStyle.JET -> if (load > 0.72f) "AB" else if (neutral) "GND" else "MIL"
            GearStyle.UFO -> "Ω"
        }

    var throttle = 0f; private set
    var overrun = false; private set
    var accel = 0f; private set
    val sourceAccel: Float
        get() = accelMeas
    var maxKmh = 0f; private set
    var distanceM = 0.0; private set

    var limiter = false; private set
    var shiftCount = 0; private set

    // Countdown timers in seconds, lowered by dt each tick; a positive value means the cut or blip
    // is active.
    private var shiftCut = 0f
    private var blip = 0f
    var imuActive = false; private set
    var powerKw: Float? = null; private set
    // Time of the last power reading; -1 means none has arrived.
    private var powerAt = -1.0
    var estKw = 0f; private set

    private var imuAccel = 0f
    private var imuJerk = 0f
    private var imuAt = -1.0
    // Seconds of look-ahead added to speed extrapolation when samples are dense or the motion
    // sensor is live.
    var leadSec = 0.18f

    // lastT below zero means no speed sample has been taken yet.
    private var lastV = 0f; private var lastAccel = 0f; private var lastT = -1.0
    private var accelMeas = 0f
    private var jerk = 0f
    // Smoothed gap between speed samples in seconds, starting at 1 s; it sets the look-ahead cap
    // and the speed filter time constant.
    private var interval = 1f

    private var speedMps = 0f

    private var freeRpm = 0f
    // Goes negative after a cut ends; a new cut can start only once it is at or below -0.05, which
    // leaves a short gap between cuts.
    private var limiterCut = 0f
    private var shiftCooldown = 0f
    // Seconds a shift condition has held without a break; reset to zero whenever the condition
    // fails.
    private var upHold = 0f
    private var downHold = 0f

    // Clears motion and drivetrain state; peak speed and distance survive unless clearTrip is set.
    // rpm, jerk, shift timers and motion-sensor readings are kept, so rpm eases down through later
    // ticks.
    fun reset(clearTrip: Boolean = false) {
        lastV = 0f
        lastT = -1.0
        accelMeas = 0f
        speedMps = 0f
        interval = 1f
        estKw = 0f
        speedKmh = 0f
        gear = 0
        neutral = true
        load = 0f
        throttle = 0f
        if (clearTrip) {
            maxKmh = 0f
            distanceM = 0.0
        }
        powerKw = null
        powerAt = -1.0
    }

    fun onSpeedSample(speed: Float, t: Double) {
        // Speeds below 0.3 m/s count as standing still so position jitter does not show as
        // creeping.
        val v = if (speed < 0.3f) 0f else speed
        if (lastT >= 0) {
            val gap = (t - lastT).toFloat()
            // Samples arriving under 20 ms after the previous one are dropped without updating the
            // stored speed or time.
            if (gap < 0.02f) return
            // Moves interval 30% toward the clamped gap, e.g. interval 1 and gap 0.1 give 1 + (0.1
            // - 1) * 0.3 = 0.73.
            interval += (gap.coerceIn(0.05f, 2f) - interval) * 0.3f
            val rawAccel = ((v - lastV) / gap).coerceIn(-12f, 12f)
            val a = if (interval < 0.5f) 0.5f else 0.45f
            lastAccel = accelMeas
            // A gap of 3 s or more is too long to difference, so acceleration and jerk restart
            // from zero.
            accelMeas = if (gap < 3f) accelMeas * (1 - a) + rawAccel * a else 0f
            // Jerk is a half-weight blend of the change in filtered acceleration per second,
            // clamped to ±15.
            jerk = if (gap < 3f) jerk * 0.5f + ((accelMeas - lastAccel) / gap).coerceIn(-15f, 15f) * 0.5f else 0f
        }
        lastV = v
        lastT = t
    }

    fun onPowerSample(kw: Float, t: Double) {
        powerKw = kw
        powerAt = t
    }
    // Motion-sensor acceleration and jerk with their timestamp; tick treats them as fresh for 0.5
    // s.
    fun onMotionSample(accel: Float, jerk: Float, t: Double) { imuAccel = accel; imuJerk = jerk; imuAt = t }

    fun tick(now: Double, dt: Float) {
        // With no sample yet the age is set to 99 s, which forces the extrapolated target to zero
        // below.
        val staleAge = if (lastT < 0) 99f else (now - lastT).toFloat()
        // After 2.5 s without samples, acceleration fades with a 0.6 s time constant instead of
        // holding its last value.
        if (staleAge > 2.5f) accelMeas *= exp(-dt / 0.6f)
        val imuFresh = imuAt > 0 && now - imuAt < 0.5
        imuActive = imuFresh
        val accelIn = if (imuFresh) imuAccel else accelMeas
        val jerkIn = if (imuFresh) imuJerk else jerk
        // Extrapolate the last sample forward, adding a lead when samples are dense or the IMU is live
        val lead = if (interval < 0.5f || imuFresh) leadSec else 0f
        // Look-ahead is capped at 1.2 sample intervals plus lead; e.g. interval 1 s, age 3 s, no
        // lead gives 1.2 s.
        val tp = min(staleAge + lead, interval * 1.2f + lead)
        val target = if (lastT < 0 || staleAge > 8f) 0f
            else max(0f, lastV + accelIn * tp + jerkIn * 0.5f * tp * tp * 0.5f)
        // Filter time constant tied to the sample rate: a 1 s interval gives 0.35, clamped down to
        // 0.2.
        val k = (interval * 0.35f).coerceIn(0.03f, 0.2f)
        speedMps += (target - speedMps) * (1f - exp(-dt / k))
        // Residual speed under 0.05 m/s snaps to zero so the display settles at rest.
        if (speedMps < 0.05f) speedMps = 0f
        if (speedMps < 0f) speedMps = 0f
        speedKmh = speedMps * 3.6f
        accel = accelMeas

        // Peak speed and distance accumulate from the smoothed speed, not from raw samples.
        maxKmh = max(maxKmh, speedKmh)
        distanceM += speedMps * dt

        // Road-load power estimate: inertia, aerodynamic drag and rolling resistance
        run {
            val vAbs = speedMps
            // Aerodynamic drag with air density 1.2 kg/m³, F = ½ ρ CdA v².
            val fAero = 0.5f * 1.2f * CDA * vAbs * vAbs
            val fRoll = CRR * MASS_KG * 9.81f
            // At 20 m/s and zero acceleration: drag 148.8 N plus rolling 205.0 N, times 20 m/s
            // gives about 7.1 kW.
            val pTraction = (MASS_KG * accelMeas + fAero + fRoll) * vAbs
            val targetKw = (pTraction / 1000f).coerceIn(-150f, 450f)
            estKw += (targetKw - estKw) * (1f - exp(-dt / 0.25f))
        }

        val p = profile
        // Below 3 km/h the car counts as stopped and the standstill branches run.
        val coast = speedKmh < 3f
        shiftCooldown -= dt
        shiftCut -= dt
        limiterCut -= dt
        blip -= dt

        var gt = when {
            coast && revHeld -> 1f
            coast -> 0.04f
            else -> if (accelMeas > 0.3f) (0.22f + (accelMeas - 0.1f) * sensitivity / 2.6f).coerceIn(0f, 1f)
                    else if (accelMeas < -0.5f) 0f else 0.20f
        }
        val pw = powerKw
        // A power reading older than 2 s is cleared; the next check also requires powerKw to still
        // be set, so the stale value is not used this tick.
        if (pw != null && now - powerAt > 2.0) {
            powerKw = null }
        if (pw != null && powerKw != null && !coast) {
            // When power is available it replaces the acceleration guess, e.g. 60 kW at
            // sensitivity 1 gives 0.18 + 60 / 150 = 0.58.
            gt = when { pw < -3f -> 0f; pw < 3f -> 0.12f; else -> (0.18f + pw * sensitivity / 150f).coerceIn(0f, 1f) }
        }
        if (imuFresh && !coast) {
            // Sensor acceleration pushed ahead by up to 0.3 s of half-weighted jerk; under braking
            // or sharply falling jerk it may only lower the guess, otherwise it may only raise it.
            val aNow = imuAccel + imuJerk * min(leadSec, 0.3f) * 0.5f
            val gDet = if (aNow > 0.3f) (0.22f + (aNow - 0.1f) * sensitivity / 2.6f).coerceIn(0f, 1f)
                    else if (aNow < -0.5f) 0f else 0.20f
            if (aNow < -0.4f || imuJerk < -2.5f) gt = min(gt, gDet)
            else gt = max(gt, gDet)
        }
        val offThrottle = accelMeas < -0.5f || (powerKw ?: 0f) < -3f || (imuFresh && imuAccel < -0.8f)

        // Time constant for rpm to follow its target, shorter when samples are dense.
        var tps = if (interval < 0.5f) 0.035f else 0.06f
        var rpmTarget: Float

        if (p.rpmMode == RpmMode.THROTTLE) {
            neutral = coast
            val effTarget = if (coast && !revHeld) 0f else gt
            // rpm is 30% speed-driven up to 250 km/h and 70% throttle-driven; with idle 800,
            // redline 8000, 125 km/h and gt 0.5: 800 + 7200 * (0.15 + 0.35) = 4400.
            rpmTarget = p.idleRpm + (p.redline - p.idleRpm) * (0.3f * min(1f, speedKmh / 250f) + 0.7f * effTarget)
            overrun = !coast && offThrottle
            tps = p.spool
        } else if (coast) {
            neutral = true; gear = 0
            // Holding rev climbs at 80% of redline per second and releasing falls at 50% per
            // second, kept between idle and redline.
            freeRpm = if (revHeld) freeRpm + p.redline * 0.8f * dt
                      else freeRpm - p.redline * 0.5f * dt
            freeRpm = freeRpm.coerceIn(p.idleRpm, p.redline)
            // Near redline the limiter cuts for 0.07 s and knocks rpm back 5% of redline, which
            // with the rearm gap makes rpm bounce on the limiter.
            if (freeRpm >= p.redline * 0.99f && limiterCut <= -0.05f) {
                limiterCut = 0.07f
                freeRpm -= p.redline * 0.05f
            }
            rpmTarget = freeRpm
            // Overrun is flagged when released above the larger of 1.6 × idle and a quarter of
            // redline.
            overrun = !revHeld && rpmTarget > max(p.idleRpm * 1.6f, p.redline * 0.25f)
        } else {
            neutral = false
            // Wheel rpm from speed and tyre circumference, e.g. 20 m/s / 2.07 m × 60 ≈ 579 rpm.
            val wheel = speedMps / (WHEEL_RADIUS_M * 2f * PI.toFloat()) * 60f
            val g = p.gears
            // Keeps the gear index inside the current profile's ratio array.
            if (gear >= g.size) gear = g.size - 1
            if (g.size > 1) {

                // The upshift point climbs from 36% of redline at no load to 93% at full load,
                // along a load^1.3 curve.
                val upTh = lerp(p.redline * 0.36f, p.redline * 0.93f, load.pow(1.3f))
                // The downshift point rises only once load exceeds 0.55, so light driving holds
                // gears down to 1.5 × idle.
                val dnTh = if (load > 0.55f) lerp(p.idleRpm * 1.5f, p.redline * 0.50f, load.pow(2f)) else p.idleRpm * 1.5f
                // An upshift also needs the next gear to stay above 1.1 × idle; a downshift needs
                // the lower gear to land below 88% of redline.
                val upCand = gear < g.size - 1 && gearRpm(wheel, g, p, gear) > upTh && gearRpm(wheel, g, p, gear + 1) > p.idleRpm * 1.1f
                val dnCand = gear > 0 && gearRpm(wheel, g, p, gear) < dnTh && gearRpm(wheel, g, p, gear - 1) < p.redline * 0.88f
                upHold = if (upCand) upHold + dt else 0f
                downHold = if (dnCand) downHold + dt else 0f
                if (shiftCooldown <= 0f) {
                    // Heavy load upshifts after 0.04 s instead of 0.35 s; upshift is checked
                    // first, and each shift blocks the next for 1.2 s up or 1.5 s down.
                    if (upHold > (if (load > 0.8f) 0.04f else 0.35f)) {
                        gear++
                        shiftCooldown = 1.2f
                        shiftCut = 0.14f
                        shiftCount++
                        upHold = 0f
                    } else if (downHold > 0.3f) {
                        gear--
                        shiftCooldown = 1.5f
                        shiftCut = 0.08f
                        downHold = 0f
                        // Combustion engines downshifting under braking get a 0.16 s throttle
                        // blip.
                        if (p.combustion && accelMeas < -0.5f) blip = 0.16f
                    }
                }
            }
            val gearTarget = gearRpm(wheel, g, p, gear)
            // Combustion engines never fall below idle, and in first gear the floor rises with
            // load by up to 32% of redline; other engines follow gear speed exactly.
            rpmTarget = if (p.combustion) max(gearTarget, max(p.idleRpm, if (gear == 0) p.idleRpm + load * p.redline * 0.32f else 0f)) else gearTarget

            // A geared target above redline is held at redline and starts a 0.06 s limiter cut.
            if (rpmTarget > p.redline) {
                rpmTarget = p.redline
                if (limiterCut <= -0.05f) limiterCut = 0.06f
            }
            // Keeps free-rev rpm in step so dropping to standstill starts from the current rpm.
            freeRpm = rpmTarget
            overrun = offThrottle
            if (shiftCut > 0f) tps = 0.06f
        }

        limiter = limiterCut > 0f

        // Reported throttle is smoothed before shift, limiter and blip overrides, so those never
        // show in it; it falls with 0.12 s and rises with 0.15 s.
        throttle += (gt - throttle) * (1f - exp(-dt / (if (gt < throttle) 0.12f else 0.15f)))
        if (shiftCut > 0f || limiterCut > 0f) gt = 0f
        if (blip > 0f) gt = 0.75f
        // Load does see the overrides and reacts faster, 0.04 s falling and 0.08 s rising; it
        // feeds the next tick's shift points.
        load += (gt - load) * (1f - exp(-dt / (if (gt < load) 0.04f else 0.08f)))

        // rpm eases toward the target chosen by whichever branch ran, with time constant tps.
        rpm += (rpmTarget - rpm) * (1f - exp(-dt / tps))
    }

    // Engine rpm in gear i is wheel rpm × gear ratio × final drive; i must be a valid index into
    // ratios.
    private fun gearRpm(wheelRpm: Float, ratios: FloatArray, p: EngineProfile, i: Int): Float =
        wheelRpm * ratios[i] * p.finalDrive
}
