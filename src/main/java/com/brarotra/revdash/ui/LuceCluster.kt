package com.brarotra.revdash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import com.brarotra.revdash.DashFrame
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.audio.GearStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * LUCE triple-gauge instrument cluster.
 *
 * POWER on the left, SPEED in the center and TACH on the right. The two side
 * dials sit on a shared datum line slightly below the center dial; nav info
 * is drawn in the corners around them.
 */
@Composable
fun LuceCluster(
    frame: DashFrame,
    profile: EngineProfile,
    lang: Lang,
    modifier: Modifier,
) {
    // Cache size for text layouts, since every frame draws many numerals and labels.
    val t = rememberTextMeasurer(96)
    // Every glyph/graphic that wears the vehicle's identity takes this color.
    val acc = Color(profile.accent)

    val speedScale = remember {
        Scale(
            0f, SPEED_MAX, 20f, 5f, 40f, { it.roundToInt().toString() },
        )
    }
    // Keyed on profile.id only, so tachMax or redline changes under the same id keep the old
    // scale.
    val tachScale = remember(profile.id) {
        // Tach is in thousands of rpm. With tachMax 16, majors fall at 0, 2, … 16 with minors
        // every 0.4; at 8 or less, majors every 1 with minors every 0.2.
        val step = if (profile.tachMax > 10) 2f else 1f
        Scale(
            0f, profile.tachMax.toFloat(), step, step / 5f, step,
            { it.roundToInt().toString() },
            // Combustion cars get the redline band; others don't.
            redFrom = if (profile.combustion) profile.redline / 1000f else null,
        )
    }
    val pwrScale = remember {
        // Power ring from −50 (regen) to +100 (full throttle), with the regen
        // band running up to 0. Labels every 25.
        Scale(
            -50f, 100f, 25f, 5f, 25f, { it.roundToInt().toString() },
            bandTo = 0f,
        )
    }

    val power = powerPercent(frame)
    val powerKw = frame.powerKw
    // Draw lambda, rebuilt whenever any of its inputs change.
    val draw: DrawScope.() -> Unit = remember(t, power, acc, powerKw, frame, tachScale, profile) { {
        val w = size.width
        val h = size.height
        // Geometry: two side dials on a shared datum line, speed in the center.
        val ds = min(h * 0.98f, w * 0.38f)
        val centerY = h / 2f
        // Side dial centers sit half the center dial, a 0.04·ds gap and subR out. With ds 294 that
        // is about 500 − 147 − 12 − 109 ≈ 232.
        val lx = w / 2f - ds / 2f - ds * 0.04f - ds * 0.37f
        val rx = w / 2f + ds / 2f + ds * 0.04f + ds * 0.37f
        val ry = centerY + ds * 0.04f
        val subR = ds * 0.37f
        val center = Offset(w / 2f, centerY)

        // ── POWER (left) ──
        dial(Offset(lx, ry), subR) { c, r ->
            drawScale(t, c, r, pwrScale, power, acc, 0.13f)
            // Column: label, number, G — all inside the dial.
            text(t, "POWER", c + Offset(0f, -r * 0.30f), r * 0.085f,
                Luce.creamDim, letterSpacing = 0.20f)
            // kW text is longer than a percentage, so it gets the smaller size.
            text(t, powerKw?.let { "${it.roundToInt()} kW" }
                    ?: "${power.roundToInt()}%",
                c + Offset(0f, r * 0.40f), r * (if (powerKw != null) 0.17f else 0.20f),
                Luce.cream)
            // Snaps tiny readings to zero so "%+.2f" prints "+0.00" rather than "-0.00".
            val g = if (abs(frame.accelG) < 0.005f) 0f else frame.accelG
            text(t, String.format(Locale.US, "%+.2f G", g),
                c + Offset(0f, r * 0.62f), r * 0.085f,
                Luce.creamDim, letterSpacing = 0.10f)
            needle(c, r, pwrScale.angle(power), acc)
        }

        // ── TACH (right) ──
        dial(Offset(rx, ry), subR) { c, r ->
            drawScale(t, c, r, tachScale, frame.rpm / 1000f, acc, 0.13f)
            text(t, profile.tachLabel, c + Offset(0f, -r * 0.30f), r * 0.085f,
                Luce.creamDim, letterSpacing = 0.20f)
            text(t, frame.gear, c + Offset(0f, r * 0.40f),
                r * (if (frame.gear.length > 2) 0.17f else 0.24f),
                if (frame.limiter) Luce.red else Luce.cream,
                weight = FontWeight.SemiBold)
            // Secondary readout: shaft % for the jet, rounded rpm otherwise.
            text(t, if (profile.gearStyle == GearStyle.JET)
                        "${(frame.rpm / 100f).roundToInt()}%"
                    else String.format(Locale.US, "%,d", ((frame.rpm / 10f).roundToInt() * 10)),
                c + Offset(0f, r * 0.64f), r * 0.085f,
                Luce.creamDim, letterSpacing = 0.10f)
            needle(c, r, tachScale.angle(frame.rpm / 1000f), acc)
        }

        // ── SPEED (center) ──
        dial(center, ds / 2f) { c, r ->
            drawScale(t, c, r, speedScale, frame.speedKmh, acc, 0.10f)
            text(t, frame.speedKmh.roundToInt().toString(),
                c + Offset(0f, r * 0.40f), r * 0.20f, Luce.cream)
            text(t, "km/h", c + Offset(0f, r * 0.56f), r * 0.06f,
                Luce.creamDim, letterSpacing = 0.15f)
            text(t, String.format(Locale.US, "TRIP %.1f km   MAX %d",
                frame.distanceKm, frame.maxKmh.roundToInt()),
                c + Offset(0f, r * 0.70f), r * 0.05f,
                Luce.creamDim, letterSpacing = 0.12f)
            needle(c, r, speedScale.angle(frame.speedKmh), acc)
        }

        // ── Nav info in the corners around the dials ──
        navCorners(t, frame, lx - subR, rx + subR, ry - subR, Luce.cream, Luce.creamDim)
    } }

    Canvas(modifier, draw)
}

private fun DrawScope.dial(c: Offset, r: Float, content: DrawScope.(Offset, Float) -> Unit) {
    // Solid black disc behind each dial.
    drawCircle(Color.Black, r, c)
    // Marks use 98% of the disc radius; the value arc at 1.03 of that (about 1.01 of the disc)
    // sits just past the disc edge.
    content(c, r * 0.98f)
}

private fun DrawScope.drawScale(
    t: TextMeasurer,
    c: Offset,
    r: Float,
    s: Scale,
    value: Float,
    accent: Color,
    numeralScale: Float,
) {
    val rr = r * 0.955f
    val tw = r * 0.030f

    // Color bands first (under the ticks).
    s.redFrom?.let {
        // The arc ends at a fixed 405°, so it meets the end of the scale only while angle(max) is
        // 405, which is 135° plus a 270° sweep.
        drawArc(
            color = Luce.red,
            startAngle = s.angle(it),
            sweepAngle = START + SWEEP - s.angle(it),
            useCenter = false,
            topLeft = Offset(c.x - rr, c.y - rr),
            size = Size(rr * 2, rr * 2),
            style = Stroke(tw),
        )
    }
    s.bandTo?.let { stop ->
        drawArc(
            color = Luce.regen,
            startAngle = START,
            sweepAngle = s.angle(stop) - START,
            useCenter = false,
            topLeft = Offset(c.x - rr, c.y - rr),
            size = Size(rr * 2, rr * 2),
            style = Stroke(tw),
        )
    }

    // Value arc: a ring just outside the scale, from the scale's zero
    // (clamped into range) to the value.
    val zeroA = s.angle(0f.coerceIn(s.min, s.max))
    val valA = s.angle(value)
    drawArc(
        color = accent,
        startAngle = zeroA,
        sweepAngle = valA - zeroA,
        useCenter = false,
        topLeft = Offset(c.x - r * 1.03f, c.y - r * 1.03f),
        size = Size(r * 2.06f, r * 2.06f),
        style = Stroke(r * 0.012f),
    )

    // Ticks (minor every `minor`, major every `major`, numerals every `labelEvery`).
    var vv = s.min
    // vv accumulates float steps such as 0.4, so the epsilon keeps the last tick from being
    // dropped.
    while (vv <= s.max + 0.001f) {
        val isMajor = isMultiple(vv, s.major)
        val a = Math.toRadians(s.angle(vv).toDouble())
        val cos = cos(a).toFloat()
        val sin = sin(a).toFloat()
        val inner = r * (if (isMajor) 0.80f else 0.865f)
        val outer = r * 0.93f
        // The same epsilon, so a tick landing on redFrom after accumulated error still turns red.
        val isRed = s.redFrom != null && vv >= s.redFrom - 0.001f
        drawLine(
            color = when {
                isRed -> Luce.red
                isMajor -> Luce.tick
                else -> Luce.tickDim
            },
            start = Offset(c.x + cos * inner, c.y + sin * inner),
            end = Offset(c.x + cos * outer, c.y + sin * outer),
            strokeWidth = r * (if (isMajor) 0.016f else 0.0065f),
        )
        if (isMultiple(vv, s.labelEvery)) {
            val lp = r * 0.66f
            text(
                t, s.label(vv),
                c + Offset(cos * lp, sin * lp), r * numeralScale,
                if (isRed) Luce.red else Luce.cream,
                weight = FontWeight.Medium,
            )
        }
        vv += s.minor
    }
}

private fun DrawScope.needle(c: Offset, r: Float, angleDeg: Float, accent: Color) {
    val a = Math.toRadians(angleDeg.toDouble())
    val cos = cos(a).toFloat()
    val sin = sin(a).toFloat()
    val tip = r * 0.93f
    // Negative, so the counterweight extends behind the hub.
    val tail = -r * 0.22f

    // Half-widths at the tail counterweight and at the tip.
    val halfTail = r * 0.045f
    // Tip half-width is under a quarter of the tail's, giving the taper.
    val halfTip = r * 0.010f
    // perpendicular
    val px = -sin
    val py = cos

    // Tapered quad between radius `from` (half-width `wFrom`) and radius `to` (half-width `wTo`).
    fun shape(to: Float, from: Float, wFrom: Float, wTo: Float) = Path().apply {
        moveTo(c.x + cos * from + px * wFrom, c.y + sin * from + py * wFrom)
        lineTo(c.x + cos * to + px * wTo, c.y + sin * to + py * wTo)
        lineTo(c.x + cos * to - px * wTo, c.y + sin * to - py * wTo)
        lineTo(c.x + cos * from - px * wFrom, c.y + sin * from - py * wFrom)
        close()
    }

    // Needle body — tapered from the tail counterweight to the tip.
    drawPath(shape(tip, tail, halfTail, halfTip), Luce.cream)
    // Accent-colored tip section.
    val accTip = r * 0.68f
    // Half-width of the body at accTip, found by linear interpolation so the accent section
    // continues the same taper. (0.68 + 0.22) / 1.15 ≈ 0.78 gives about 0.0176·r.
    val taper = halfTail + (halfTip - halfTail) * ((accTip - tail) / (tip - tail))
    drawPath(shape(tip, accTip, taper, halfTip), accent)

    // Hub — a small jewel.
    drawCircle(Luce.hub, r * 0.10f, c)
    // Same radius as the fill, so the ring outlines the hub.
    drawCircle(Luce.hubRing, r * 0.10f, c, style = Stroke(r * 0.012f))
}
