package com.brarotra.revdash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer

import com.brarotra.revdash.DashFrame
import com.brarotra.revdash.audio.EngineProfile

import java.util.Locale

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** "Classic" dash: three bezel gauges (tach, power, speed) with ivory
 *  graduations and coloured bands, tapered needles on a hub, LCD windows
 *  and a rolling odometer. */

@Composable
fun ClassicCluster(frame: DashFrame, profile: EngineProfile, lang: Lang, modifier: Modifier) {
    val measurer = rememberTextMeasurer(128)

    // Gauge scales. The rev scale reflects the selected engine.
    val speedScale = remember {
        Scale(
            0f, SPEED_MAX, 20f, 10f, 40f,
            label = { it.roundToInt().toString() },
            start = 140f, sweep = 260f,        // bottom speed-gauge gap
        )
    }
    // Ranges above 10 (thousand rpm) get a major tick every 2 with minors every 1. Smaller ranges
    // get majors every 1 with minors every 0.5. For example, tachMax 16 gives majors at 0, 2, …
    // 16.
    val revMajor = if (profile.tachMax > 10) 2f else 1f
    // Keyed on profile.id so switching engines rebuilds the rev scale. The speed and power scales
    // never change, so they are remembered without a key.
    val revScale = remember(profile.id) {
        Scale(
            0f, profile.tachMax.toFloat(), revMajor, revMajor / 2f, revMajor,
            label = { it.roundToInt().toString() },
            redFrom = if (profile.combustion) profile.redline / 1000f else null,
            start = 140f, sweep = 260f,        // bottom rev-gauge gap
        )
    }
    val powerScale = remember {
        Scale(
            -50f, 100f, 25f, 12.5f, 25f,
            label = { it.roundToInt().toString() },
            bandTo = 0f,                       // regen band up to zero
            start = 140f, sweep = 260f,        // bottom power-gauge gap
        )
    }

    val powerPct = powerPercent(frame)
    val powerKw = frame.powerKw

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Fit the three-dial assembly (side dial + 5% gap + big dial + gap + side dial)
        // into the canvas width as well as its height.
        val big = minOf(h * 0.98f, w * 0.37f)
        // The row is side + gap + big + gap + side = 2.62 × big. With big capped at 0.37w, that is
        // about 0.97w, so all three dials fit the width.
        val side = 0.76f * big
        val gap = big * 0.05f
        val centerY = h / 2f
        val centerX = w / 2f
        val bigC = Offset(centerX, centerY)
        // Moving gap + big/2 + side/2 from centre leaves the two bezels exactly gap apart. Side
        // dials also sit 4% of big lower than the centre dial.
        val leftC = Offset(centerX - (gap + big / 2f + side / 2f), centerY + big * 0.04f)
        val rightC = Offset(centerX + (gap + big / 2f + side / 2f), centerY + big * 0.04f)

        // ── left dial: TACH ──
        bezelGauge(leftC, side / 2f) { c, r0 ->
            drawScale(measurer, c, r0, revScale, 0.15f)
            text(
                measurer, profile.tachLabel, c + Offset(0f, -r0 * 0.34f), r0 * 0.09f, Classic.ivoryDim,
                letterSpacing = 0.15f,
            )
            if (profile.combustion) text(
                measurer, "×1000", c + Offset(0f, -r0 * 0.22f), r0 * 0.07f, Classic.ivoryDim,
                letterSpacing = 0.1f,
            )
            lcdWindow(c + Offset(0f, r0 * 0.45f), r0 * 0.42f, r0 * 0.26f)
            text(
                measurer, frame.gear,
                c + Offset(0f, r0 * 0.45f), r0 * if (frame.gear.length > 2) 0.15f else 0.21f,
                if (frame.limiter) Classic.red else Classic.lcdText,
                FontWeight.SemiBold,
            )
            // The rev scale is in thousands of rpm, matching redFrom = redline / 1000 and the
            // "×1000" caption.
            needle(c, r0, revScale.angle(frame.rpm / 1000f))
        }

        // ── right dial: POWER ──
        bezelGauge(rightC, side / 2f) { c, r0 ->
            drawScale(measurer, c, r0, powerScale, 0.15f)
            text(measurer, "POWER", c + Offset(0f, -r0 * 0.34f), r0 * 0.09f, Classic.ivoryDim, letterSpacing = 0.15f)
            text(measurer, "%", c + Offset(0f, -r0 * 0.22f), r0 * 0.07f, Classic.ivoryDim)
            lcdWindow(c + Offset(0f, r0 * 0.45f), r0 * 0.6f, r0 * 0.26f)
            // Near-zero readings are snapped to 0 so "%+.2f" prints "+0.00" rather than flickering
            // to "-0.00".
            val g = if (Math.abs(frame.accelG) < 0.005f) 0f else frame.accelG
            val readout = when {
                // The readout shows kW whenever it is available, otherwise G. The needle always
                // follows powerPct.
                powerKw != null -> "${powerKw.roundToInt()} kW"
                else -> String.format(Locale.US, "%+.2f G", g)
            }
            text(
                measurer, readout,
                c + Offset(0f, r0 * 0.45f), r0 * 0.15f, Classic.lcdText, FontWeight.SemiBold,
            )
            needle(c, r0, powerScale.angle(powerPct))
        }

        // ── big center dial: SPEED ──
        bezelGauge(bigC, big / 2f) { c, r0 ->
            drawScale(measurer, c, r0, speedScale, 0.11f)
            text(
                measurer, "km/h", c + Offset(0f, -r0 * 0.28f), r0 * 0.07f,
                Classic.ivoryDim, letterSpacing = 0.15f,
            )
            // LCD window with the big speed digits
            lcdWindow(c + Offset(0f, r0 * 0.36f), r0 * 0.5f, r0 * 0.22f)
            text(
                measurer, frame.speedKmh.roundToInt().toString(), c + Offset(0f, r0 * 0.36f),
                r0 * 0.17f, Classic.lcdText, FontWeight.SemiBold,
            )
            odometer(
                measurer, c + Offset(0f, r0 * 0.6f), r0 * 0.075f,
                frame.odometerKm ?: frame.distanceKm, if (frame.odometerKm != null) 7 else 6,
            )
            text(
                measurer, String.format(Locale.US, "MAX %d", frame.maxKmh.roundToInt()), c + Offset(0f, r0 * 0.76f),
                r0 * 0.055f, Classic.ivoryDim, letterSpacing = 0.15f,
            )
            needle(c, r0, speedScale.angle(frame.speedKmh))
        }

        // ── nav corners above the side dials ──
        navCorners(
            measurer, frame, leftC.x - side / 2f, rightC.x + side / 2f, leftC.y - side / 2f,
            Classic.ivory, Classic.ivoryDim,
        )
    }
}

// ─── primitives ───

private fun DrawScope.bezelGauge(center: Offset, r: Float, content: DrawScope.(Offset, Float) -> Unit) {
    // black bezel well; the face inside is inset 2%
    drawCircle(Color.Black, radius = r, center = center)
    content(center, r * 0.98f)
}

/** Coloured bands, ticks and numerals of a scale. */
private fun DrawScope.drawScale(measurer: TextMeasurer, c: Offset, r: Float, s: Scale, numeralSize: Float) {
    val rr = r * 0.86f
    val topLeft = Offset(c.x - rr, c.y - rr)
    val arcSize = Size(rr * 2, rr * 2)
    val stroke = r * 0.075f
    // The red band runs from redFrom to the end of the sweep.
    s.redFrom?.let { from ->
        drawArc(
            Classic.red, s.angle(from), s.start + s.sweep - s.angle(from),
            useCenter = false, topLeft, arcSize, style = Stroke(stroke),
        )
    }
    // The regen band runs from the start of the sweep up to bandTo.
    s.bandTo?.let { to ->
        drawArc(
            Classic.regen, s.start, s.angle(to) - s.start,
            useCenter = false, topLeft, arcSize, style = Stroke(stroke),
        )
    }
    var tv = s.min
    // The 0.001 slack keeps float drift from repeatedly adding minor from skipping the tick at
    // max.
    while (tv <= s.max + 0.001f) {
        val major = isMultiple(tv, s.major)
        val a = Math.toRadians(s.angle(tv).toDouble())
        val cos = cos(a).toFloat()
        val sin = sin(a).toFloat()
        // Major ticks start further in (0.78r vs 0.84r). All ticks end at 0.9r, and numerals sit
        // inside them at 0.62r.
        val t0 = (if (major) 0.78f else 0.84f) * r
        val t1 = 0.9f * r
        drawLine(
            Classic.ivory,
            Offset(c.x + cos * t0, c.y + t0 * sin),
            Offset(c.x + cos * t1, c.y + t1 * sin),
            strokeWidth = r * (if (major) 0.022f else 0.009f),
        )
        if (isMultiple(tv, s.labelEvery)) {
            val lr = 0.62f * r
            text(
                measurer, s.label(tv), Offset(c.x + cos * lr, c.y + sin * lr),
                r * numeralSize, Classic.ivory, FontWeight.Medium,
            )
        }
        tv += s.minor
    }
}

private fun DrawScope.needle(c: Offset, r: Float, angleDeg: Float) {
    val a = Math.toRadians(angleDeg.toDouble())
    val cx = cos(a).toFloat()
    val sy = sin(a).toFloat()
    // The normal is the direction rotated by 90°. It offsets the edges of each quad sideways.
    val nx = -sy
    val ny = cx // unit vectors: dir = (cx, sy); normal = (nx, ny)

    // quad along the direction from `base` to `tip`, with a half-width at each end
    fun taper(tip: Float, base: Float, baseHalf: Float, tipHalf: Float): Path = Path().apply {
        moveTo(c.x + cx * base + nx * baseHalf, c.y + sy * base + ny * baseHalf)
        lineTo(c.x + cx * tip + nx * tipHalf, c.y + sy * tip + ny * tipHalf)
        lineTo(c.x + cx * tip - nx * tipHalf, c.y + sy * tip - ny * tipHalf)
        lineTo(c.x + cx * base - nx * baseHalf, c.y + sy * base - ny * baseHalf)
        close()
    }

    // needle: tapers from the centre out to 90% of the radius
    drawPath(taper(r * 0.9f, 0f, r * 0.05f, r * 0.012f), Classic.needle)
    // tail: 24% behind the centre
    val tailW = r * 0.045f
    // A negative tip points the tail opposite the needle. Equal half-widths make it a plain
    // rectangle.
    drawPath(taper(-r * 0.24f, 0f, tailW, tailW), Classic.tail)
    // hub (radius 11% of r) with a centre cap
    drawCircle(Classic.hub, radius = r * 0.11f, center = c)
    // The cap radius equals the tail half-width, so it covers where the tail meets the hub.
    drawCircle(Classic.hubCenter, radius = tailW, center = c)
}

private fun DrawScope.lcdWindow(c: Offset, w: Float, h: Float) {
    drawRoundRect(
        Classic.lcdBg,
        topLeft = Offset(c.x - w / 2f, c.y - h / 2f),
        size = Size(w, h),
        cornerRadius = CornerRadius(h * 0.15f),
    )
}

/** Rolling odometer: each column shows its digit and the next one scrolled
 *  inside a clipped cell; the last column is tenths of a km and rolls
 *  continuously, higher columns roll during the last tenth of their turn. */
private fun DrawScope.odometer(
    measurer: TextMeasurer, c: Offset, digitH: Float, km: Float, digits: Int = 6,
) {
    val cellW = digitH * 0.78f
    val cellH = digitH * 1.25f
    val pad = digitH * 0.1f
    val totalW = cellW * digits + pad
    val left = c.x - totalW / 2f

    // dark display well
    drawRoundRect(
        Classic.hub,
        topLeft = Offset(left - digitH * 0.08f, c.y - cellH / 2f - digitH * 0.08f),
        size = Size(totalW + digitH * 0.16f, digitH * 0.16f + cellH),
        cornerRadius = CornerRadius(pad),
    )

    // Values are in tenths of a km. For example, 1234.56 km gives 12345.6. Column 4 (placeVal 10)
    // shows 4, the last column shows 5 with frac 0.6, and column 0 shows 0.
    val scaled = (km * 10.0)
    for (col in 0 until digits) {
        val placeVal = 10.0.pow(digits - 1 - col)
        val shifted = scaled / placeVal
        val whole = shifted % 10.0
        val cur = whole.toInt()
        val frac = if (col == digits - 1) (shifted % 1.0).toFloat()
        else {
            // b is the fraction of this column's turn already covered by lower columns. Rolling
            // only starts past 0.9. For example, at 12349.95 the km column has b 0.995 and frac
            // 0.95, so it rolls alongside the final tenth.
            val b = (scaled % placeVal) / placeVal
            if (b > 0.9) ((b - 0.9) * 10.0).toFloat() else 0f
        }
        // The tenths column is pushed right by pad to set it apart.
        val x = left + col * cellW + if (col == digits - 1) pad else 0f
        val darkCell = !(col == digits - 1) // the last (tenths) column is drawn with inverted colours

        drawRect(if (!darkCell) Color(0xFFE8E2D0) else Color(0xFF111111), Offset(x, c.y - cellH / 2f), Size(cellW, cellH))
        clipRect(
            x, c.y - cellH / 2f, x + cellW, c.y + cellH / 2f,
            clipOp = ClipOp.Intersect,
        ) {
            val fg = if (!darkCell) Color(0xFF111111) else Color(0xFFEDEDED)
            // current digit rolling off (down), next rolling in (from above)
            text(
                measurer, cur.toString(), Offset(x + cellW / 2f, c.y + frac * cellH),
                digitH, fg, FontWeight.SemiBold,
            )
            // The next digit is drawn one cell higher, so at frac 1 it lands where the current one
            // was. The % 10 wraps 9 to 0.
            text(
                measurer, ((cur + 1) % 10).toString(), Offset(x + cellW / 2f, c.y + frac * cellH - cellH),
                digitH, fg, FontWeight.SemiBold,
            )
        }
        // parting line
        drawLine(
            Classic.hub, Offset(x, c.y - cellH / 2f), Offset(x, c.y + cellH / 2f), strokeWidth = digitH * 0.04f,
        )
    }
    // unit suffix
    text(
        measurer, "km", Offset(left + totalW + digitH * 0.25f, c.y), digitH * 0.6f,
        Classic.ivoryDim, align = -1,
    )
}
