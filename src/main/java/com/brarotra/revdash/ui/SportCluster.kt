package com.brarotra.revdash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import com.brarotra.revdash.DashFrame
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.audio.GearStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The SPORT instrument cluster, drawn on a Canvas.
 */
@Composable
fun SportCluster(
    frame: DashFrame,
    profile: EngineProfile,
    lang: Lang,
    status: String,
    mode: Int, // 0 Eco, 1 Normal, 2 Sport
    modifier: Modifier
) {
    val measurer = rememberTextMeasurer(96)
    val accent = Color(profile.accent)

    Canvas(modifier) {
        val w = size.width
        val h = size.height

        // Two symmetric dials flanking the centre stack.
        val r = minOf(h * 0.96f, w * 0.35f) / 2f
        val pad = w * 0.015f
        val left = Offset(pad + r, h / 2f)
        val right = Offset(w - pad - r, h / 2f)

        // 320 km/h is full scale; 160 km/h fills half.
        dial(left, r, dir = 1, frac = (frame.speedKmh / SPEED_MAX).coerceIn(0f, 1f), ticks = 16)
        text(measurer, frame.speedKmh.roundToInt().toString(), left + Offset(r * 0.10f, -r * 0.02f),
            r * 0.46f, Sport.white, weight = FontWeight.SemiBold, align = 1)
        text(measurer, "km/h", left + Offset(r * 0.14f, r * 0.10f), r * 0.10f, Sport.white, align = -1)
        val g = if (abs(frame.accelG) < 0.005f) 0f else frame.accelG // kill -0.00 jitter
        val cam = frame.cam
        if (cam != null) {
            camBadge(measurer, cam, left + Offset(-r * 0.02f, r * 0.42f), r * 0.17f, 0, Sport.white)
        } else {
            text(measurer, String.format(Locale.US, "%+.2f G", g), left + Offset(-r * 0.05f, r * 0.42f),
                r * 0.085f, Sport.dim, letterSpacing = 0.10f)
        }

        // RPM dial, right; only a combustion engine gets a red zone.
        dial(right, r, dir = -1, frac = (frame.rpm / (profile.tachMax * 1000f)).coerceIn(0f, 1f), ticks = 20,
            redFrom = if (profile.combustion) profile.redline / (profile.tachMax * 1000f) else 1.01f)
        val jet = profile.gearStyle == GearStyle.JET
        val rv = frame.rpm
        // JET shows rpm/100 as a percentage (8750 → 88); other styles round to the nearest 10
        // (3456 → 3460).
        val rpmTxt = if (jet) (rv / 100f).roundToInt().toString() else ((rv / 10f).roundToInt() * 10).toString()
        text(measurer, rpmTxt, right + Offset(r * 0.18f, -r * 0.02f), r * 0.36f,
            if (frame.limiter) Sport.red else Sport.white, weight = FontWeight.SemiBold, align = 1)
        text(measurer, if (jet) "%" else "rpm", right + Offset(r * 0.22f, r * 0.08f), r * 0.10f, Sport.white, align = -1)
        text(measurer, frame.gear, right + Offset(r * 0.05f, r * 0.40f),
            r * (if (frame.gear.length > 2) 0.13f else 0.18f), Sport.white, weight = FontWeight.Medium)

        // Cockpit features flanking the screen centre.
        val midX = w / 2f
        val gapL = left.x + r
        val gapR = right.x - r
        val gapW = gapR - gapL

        // Top row: odometer + navigation (or the drive-mode chooser when no route is set).
        text(measurer, String.format(Locale.US, "TRIP  %.1f km", frame.distanceKm),
            Offset(midX, h * 0.12f), h * 0.042f, Sport.white, weight = FontWeight.Medium, letterSpacing = 0.05f)
        if (frame.turns.isNotEmpty()) {
            turnStrip(measurer, frame.turns, Offset(midX, h * 0.245f), h * 0.085f, 0, Sport.white, Sport.dim)
        } else {
            text(measurer, "DRIVE MODE", Offset(midX, h * 0.21f), h * 0.034f,
                Sport.dim, weight = FontWeight.Medium, letterSpacing = 0.15f)
            driveMode(measurer, Offset(midX, h * 0.27f), h * 0.034f, mode)
        }

        // Road: perspective lanes with the lead car ahead.
        road(Offset(midX, h * 0.36f), h * 0.49f, gapW * 0.92f, frame.distanceKm * 1000f,
            frame.leadDistM, frame.leadLane, measurer)

        // Bottom: MAX, status, power.
        val maxTxt = "MAX ${frame.maxKmh.roundToInt()}"
        // MAX and power sit symmetrically at ±34% of the gap between the dials.
        val maxX = gapW * 0.34f
        text(measurer, maxTxt, Offset(midX - maxX, h * 0.93f), h * 0.040f,
            Sport.white, letterSpacing = 0.05f)
        text(measurer, status, Offset(midX, h * 0.93f), h * 0.030f,
            if (status == "NO SIGNAL" || status == "TESLA WAIT") Sport.amber else Sport.dim,
            letterSpacing = 0.20f)
        val pKw = frame.powerKw // kW when known, otherwise a percentage
        val powerTxt = if (pKw != null) "${pKw.roundToInt()} kW"
            else "${powerPercent(frame).roundToInt()}%"
        text(measurer, powerTxt, Offset(midX + maxX, h * 0.93f), h * 0.040f,
            Sport.white, letterSpacing = 0.05f)
    }
}

private fun DrawScope.dial(c: Offset, r: Float, dir: Int, frac: Float, ticks: Int, redFrom: Float = 1.01f) {
    val span = 250f
    // Compose angles are in degrees, clockwise from 3 o'clock. dir=1 sweeps 100°→350° over the
    // top, and dir=-1 mirrors it (80°→-170°), leaving a 110° gap at the bottom.
    fun ang(t: Float) = if (dir > 0) 100f + span * t else 80f - span * t
    fun arc(color: Color, t0: Float, t1: Float, radius: Float, thick: Float, cap: StrokeCap = StrokeCap.Butt) {
        // Empty or reversed ranges draw nothing, so frac=0 leaves only the rail.
        if (t1 <= t0) return
        val a0 = ang(t0); val a1 = ang(t1)
        // dir==1 goes clockwise (increasing angle) -> startAngle=min, sweepAngle=|span|
        drawArc(color, startAngle = minOf(a0, a1), sweepAngle = abs(a1 - a0), useCenter = false,
            topLeft = Offset(c.x - radius, c.y - radius), size = Size(radius * 2, radius * 2),
            style = Stroke(width = thick, cap = cap))
    }
    val rr = r * 0.72f   // band centre radius
    val bandW = r * 0.32f
    arc(Sport.faint, 0f, 1f, rr, bandW)                                   // rail
    if (redFrom < 1f) arc(Sport.redFaint, redFrom, 1f, rr, bandW)         // redline zone well
    // The normal fill stops at the red zone, and the red band takes over past it.
    arc(Sport.fill, 0f, minOf(frac, redFrom), rr, bandW)                  // normal band
    if (frac > redFrom) arc(Sport.red, redFrom, frac, rr, bandW)          // redline band (combustion only)
    // Amber marks the last 0.05 of the fill, but only while the reading is below the red zone.
    if (frac > 0.005f && frac <= redFrom) arc(Sport.amber, (frac - 0.05f).coerceAtLeast(0f), frac, rr, bandW) // leading edge

    // Black ticks carve the arc into segments.
    for (i in 1 until ticks) {
        val a = Math.toRadians(ang(i.toFloat() / ticks).toDouble())
        // Reaches 1 px past both band edges so each tick cuts fully through.
        val cr = (rr - bandW / 2f - 1f) to (rr + bandW / 2f + 1f)
        drawLine(Color.Black, Offset(c.x + cos(a).toFloat() * cr.first, c.y + sin(a).toFloat() * cr.first),
            Offset(c.x + cos(a).toFloat() * cr.second, c.y + sin(a).toFloat() * cr.second), strokeWidth = r * 0.014f)
    }

    // Thin ring outside the band, separated by a gap, with a dot per tick.
    val rrOut = r * 0.95f
    arc(Sport.white, 0f, frac, rrOut, r * 0.014f, StrokeCap.Round)
    // Inclusive range: ticks+1 dots, one at each end.
    for (i in 0..ticks) {
        val t = i.toFloat() / ticks
        val a = Math.toRadians(ang(t).toDouble())
        val col = when {
            // Red is checked first, so dots in the red zone stay red even when lit.
            t >= redFrom -> Sport.red          // redline (combustion only)
            t <= frac -> Sport.amber         // lit up to the live reading
            else -> Sport.dot                // unlit position
        }
        drawCircle(col, r * 0.016f,
            Offset(c.x + cos(a).toFloat() * rrOut, c.y + sin(a).toFloat() * rrOut))
    }
}

// Eco / Normal / Sport in a row; the selected one is amber.
private fun driveModeColor(sel: Int, index: Int) = if (index == sel) Sport.amber else Sport.white

private fun DrawScope.driveMode(measurer: TextMeasurer, c: Offset, textSize: Float, sel: Int) {
    val normal = "NORMAL"
    val nSize = measurer.measure(
        normal,
        TextStyle(fontSize = textSize.toSp(), fontWeight = FontWeight.Medium,
            fontFamily = Condensed, letterSpacing = (textSize * 0.1f).toSp())
    ).size.width / 2f
    val sep = "–"
    val sepGap = textSize * 1.1f
    val eco = "ECO"
    val sport = "SPORT"

    text(measurer, normal, c, textSize, driveModeColor(sel, 1),
        weight = FontWeight.Medium, letterSpacing = 0.10f)
    text(measurer, sep, c + Offset(-nSize - sepGap / 2f, 0f), textSize, Sport.dim)
    text(measurer, sep, c + Offset(nSize + sepGap / 2f, 0f), textSize, Sport.dim)
    // ECO and SPORT sit a full separator gap outside NORMAL's edges, with each dash midway in that
    // gap.
    text(measurer, eco, c + Offset(-nSize - sepGap, 0f), textSize, driveModeColor(sel, 0),
        weight = FontWeight.Medium, letterSpacing = 0.10f, align = 1)
    text(measurer, sport, c + Offset(nSize + sepGap, 0f), textSize, driveModeColor(sel, 2),
        weight = FontWeight.Medium, letterSpacing = 0.10f, align = -1)
}

// Inverse-depth value at the far end of the road; depths are remapped to [0,1] past it.
private const val PINCH = 0.12f

private fun roadXAt(top: Offset, topW: Float, bottomW: Float, side: Float, t: Float) =
    top.x + side * (topW + (bottomW - topW) * t) / 2f

private fun roadYAt(top: Offset, height: Float, t: Float) = top.y + height * t

private fun roadWidth(topW: Float, bottomW: Float, t: Float) = topW + (bottomW - topW) * t

// Perspective road: two converging rails, dashes moving toward the viewer with the
// distance travelled, and the cars drawn as pucks.
private fun DrawScope.road(
    top: Offset, height: Float, bottomW: Float, distM: Float,
    leadDistM: Float?, leadLane: Float, tm: TextMeasurer?
) {
    // The far end of the road is 10% of the near width.
    val topW = bottomW * 0.1f
    val stroke = height * 0.012f
    for (side in listOf(-1f, 1f)) {
        drawLine(Sport.road, Offset(roadXAt(top, topW, bottomW, side, 0f), roadYAt(top, height, 0f)),
            Offset(roadXAt(top, topW, bottomW, side, 1f), roadYAt(top, height, 1f)), stroke)
    }
    // Lane-divider dashes placed by inverse depth; the pattern repeats every 12 m of
    // travel. Two dividers at the 3-lane positions, thickening toward the viewer.
    val phase = (distM % 12f) / 12f // depth fraction past the last dash, in [0,1)
    for (k in 0 until 10) {
        // Dashes are 0.3 deep and repeat every 0.6 of depth; for k=0 the near end is negative, so
        // it is clamped to the viewer and the dash shortens as it passes.
        val zNear = (k - phase) * 0.6f
        val zFar = 0.3f + zNear
        // Once phase exceeds 0.5, the k=0 dash is wholly behind the viewer and is skipped.
        if (zFar <= 0f) continue
        // Maps a depth z to screen t: z=0 gives 1 (bottom edge), z=1 gives (0.5-0.12)/0.88≈0.43,
        // and t reaches 0 near z≈7.3; deeper values go negative and are clamped below.
        val td = (1f / (zFar + 1f) - PINCH) / (1f - PINCH)
        val tn = (1f / (zNear.coerceAtLeast(0f) + 1f) - PINCH) / (1f - PINCH)
        val t0 = td.coerceIn(0f, 1f)
        val t1 = tn.coerceIn(0f, 1f)
        // Skips dashes squeezed past the far end or clipped to almost nothing.
        if (t1 - t0 < 0.002f) continue
        for (div in listOf(-1f / 3f, 1f / 3f)) {
            drawLine(Sport.road, Offset(roadXAt(top, topW, bottomW, div, t0), roadYAt(top, height, t0)),
                Offset(roadXAt(top, topW, bottomW, div, t1), roadYAt(top, height, t1)), stroke * (0.5f + t1))
        }
    }
    cars(
        height,
        xAt = { side, t -> roadXAt(top, topW, bottomW, side, t) },
        yAt = { t -> roadYAt(top, height, t) },
        roadW = { t -> roadWidth(topW, bottomW, t) },
        leadDistM = leadDistM,
        leadLane = leadLane,
        tm = tm,
    )
}

// A point on the puck: dx/dy in unit-circle coordinates, squashed vertically by
// PUCK_FLAT and slightly wider toward the near edge.
private fun puckPoint(cx: Float, r: Float, cy: Float, dx: Float, dy: Float) =
    Offset(cx + dx * r * (1f + 0.10f * dy), cy + dy * r * PUCK_FLAT)

private const val PUCK_FLAT = 0.42f

private fun puckDisc(cx: Float, r: Float, cy: Float, scale: Float): Path {
    val path = Path()
    for (i in 0..48) {
        // 49 points, where the last repeats the first, closing the ellipse.
        val a = i / 48f * 2f * Math.PI.toFloat()
        val o = puckPoint(cx, r, cy, cos(a) * scale, sin(a) * scale)
        if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
    }
    path.close()
    return path
}

private fun DrawScope.puck(cx: Float, bottomY: Float, w: Float, fill: Color, ring: Color, arrow: Color) {
    val r = w / 2f
    // Lifts the centre so the disc's lowest point (dy=1) lands exactly on bottomY.
    val cy = bottomY - PUCK_FLAT * r
    drawPath(puckDisc(cx, r, cy, 1f), fill)                               // body fill
    drawPath(puckDisc(cx, r, cy, 0.94f), ring, style = Stroke(w * 0.05f)) // distinct outer ring
    val chev = Path() // arrowhead, projected onto the puck
    // Tip at negative dy, so the chevron points up the road, away from the viewer.
    chev.moveTo(puckPoint(cx, r, cy, 0f, -0.62f).x, puckPoint(cx, r, cy, 0f, -0.62f).y)
    chev.lineTo(puckPoint(cx, r, cy, 0.44f, 0.46f).x, puckPoint(cx, r, cy, 0.44f, 0.46f).y)
    chev.lineTo(puckPoint(cx, r, cy, 0f, 0.20f).x, puckPoint(cx, r, cy, 0f, 0.20f).y)
    chev.lineTo(puckPoint(cx, r, cy, -0.44f, 0.46f).x, puckPoint(cx, r, cy, -0.44f, 0.46f).y)
    chev.close()
    drawPath(chev, arrow)
}

private fun DrawScope.cars(
    height: Float,
    xAt: (side: Float, t: Float) -> Float, // lane offset at depth t -> screen x
    yAt: (t: Float) -> Float,
    roadW: (t: Float) -> Float,
    leadDistM: Float?,                      // lead distance, metres (null = none)
    leadLane: Float,                        // lead lane offset
    tm: TextMeasurer?,
) {
    // The lead's depth uses the same inverse-depth mapping as the road dashes, so the
    // puck shrinks as the gap opens.
    val carW = roadW(0.97f) / 3f * 0.80f // about one lane wide
    // The own puck's bottom sits 2% of the height below the road's near end.
    val own = yAt(1f) + height * 0.02f
    // Depth of the own puck's top edge; the lead is kept at least 0.03 above it so they never
    // overlap.
    val tMax = (own - carW * PUCK_FLAT - yAt(0f)) / height
    val tLead = if (leadDistM == null) null
        else (((1f / ((leadDistM / 40f).coerceAtLeast(0.1f) + 1f) - PINCH) / (1f - PINCH))
            .coerceIn(0.04f, tMax - 0.03f))
    // Under 15 m the lead reads red.
    if (tLead != null && leadDistM != null) {
        // Lead car, shifted sideways by its lane.
        val leadW = roadW(tLead) / 3f * 0.72f
        // Dividers sit at ±1/3 of the half-width, so ±0.66 is about the middle of an outer lane
        // when leadLane is ±1.
        val lx = xAt(0.66f * leadLane, tLead)
        val leadCol = if (leadDistM < 15f) Sport.red else Sport.dim
        puck(lx, yAt(tLead), leadW, Color(0xFF1C1D21), leadCol, leadCol)
        if (tm != null) text(tm, "${leadDistM.roundToInt()} m", Offset(lx, yAt(tLead) - leadW * PUCK_FLAT - height * 0.04f),
            height * 0.045f, Sport.amber, weight = FontWeight.Medium)
    }
    puck(xAt(0f, 1f), own, carW, Color(0xFF1C1D21), Sport.white, Sport.white)
}
