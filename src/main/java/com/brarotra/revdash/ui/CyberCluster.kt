/*
 * Draws the whole dashboard frame on one Canvas: a speed arc in the middle with a grid of spectrum
 * bars, and power and RPM arcs on either side, each with text readouts and tick labels. The time
 * between frames (dt) drives peak-hold markers that fall slowly. These peaks live in one
 * remembered FloatArray that both peak() and spectrum() update. segmentArc turns a fraction into
 * lit and dimmed LED segments, while labels places text along the same sweep. Slots 0–2 hold the
 * three arc peaks, and slots 3–26 hold the 24 spectrum columns, which is why the array holds 27
 * values.
 */
package com.brarotra.revdash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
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
 * 赛博风仪表盘：三个分段 LED 弧表（POWER / RPM / SPEED）加中间的频谱条。
 * 未点亮的段调暗，回落中的峰值段以白色标出。
 *
 * 所有弧都从 135° 起顺时针扫 270°；POWER 的 0 位于弧长 1/3 处，回能时点亮 0 以下的蓝色段。
 */
@Composable
fun CyberCluster(
    f: DashFrame,
    p: EngineProfile,
    lang: Lang,
    status: String,
    modifier: Modifier,
) {
    val tm = rememberTextMeasurer(128)
    val accent = Color(p.accent)
    // The blink has a 1/3 s period and is on for the first 1/6 s of it. For example, at time 0.1,
    // 0.6 % 2 gives 0.6, so it is on; at time 0.2, 1.2 gives off.
    val blinkOn = (f.time * 6f % 2f) < 1f
    val limiterOn = f.load > 0.9f && !f.stopped
    // 0..2 为三个弧的峰值，3 起为频谱各列的峰值
    val peaks = remember { FloatArray(27) }
    // A plain array rather than Compose state, so writing it while drawing does not cause
    // recomposition; -1 means no frame has been drawn yet.
    val lastT = remember { floatArrayOf(-1f) }

    Canvas(modifier = modifier) {
        // On the first frame dt is 0, so no peak decays. Later, dt is clamped to 0..0.1 s so that
        // a stall cannot drop every peak at once, and time running backwards cannot make peaks
        // rise.
        val dt = if (lastT[0] < 0f) 0f
                 else (f.time - lastT[0]).coerceIn(0f, 0.1f)
        lastT[0] = f.time

        val w = size.width
        val h = size.height
        // The diameter is limited by 98% of the height and by 37% of the width. On a 2000×600
        // canvas it is min(588, 740) = 588.
        val d = min(h * 0.98f, w * 0.74f * 0.5f)  // 主仪表盘直径
        val cx = w / 2f
        val cy = h / 2f
        val r = d / 2f
        val sideR = r * 0.76f
        // This places each side dial's center so that a gap of d*0.06 separates its rim from the
        // main dial's rim.
        val sideOff = r + d * 0.06f + sideR
        val c = Offset(cx, cy)
        val la = Offset(cx - sideOff, cy + d * 0.04f)
        val ra = Offset(cx + sideOff, cy + d * 0.04f)
        val mr = r * 0.98f
        val sr = sideR * 0.98f

        // POWER 弧：0 位于弧长 1/3 处，负功率（回能）点亮 0 以下的段
        val powerPct = powerPercent(f)
        // Maps −50..100 % onto 0..1: 0 % gives 50/150 = 1/3, which matches zeroFrac, −25 % gives
        // 0.167, and 100 % gives 1.
        val powerFrac = ((50f + powerPct) / 150f).coerceIn(0f, 1f)
        segmentArc(
            la, sr, 36,
            powerFrac, peak(peaks, dt, 0, powerFrac, 0.35f), zeroFrac = 1f / 3f,
            negative = powerPct < 0f,
        )
        text(tm, "POWER", la + Offset(0f, -sr * 0.3f),
            sr * 0.18f * 0.5f, Cyber.dim, letterSpacing = 0.25f)
        text(tm, (f.powerKw ?: powerPct).roundToInt().toString(),
            la + Offset(0f, sr * 0.06f), sr * 0.34f, Cyber.white, FontWeight.SemiBold)
        text(tm, if (f.powerKw != null) "kW" else "%", la + Offset(0f, sr * 0.3f),
            sr * 0.16f * 0.5f, Cyber.dim, letterSpacing = 0.2f)
        // Snaps near-zero G to exactly 0 so that "%+.2f" shows "+0.00" instead of swinging between
        // "+0.00" and "-0.00".
        val g = if (abs(f.accelG) < 0.005f) 0f else f.accelG
        text(tm, "%+.2f G".format(Locale.US, g), la + Offset(0f, sr * 0.5f),
            sr * 0.18f * 0.5f, Cyber.text, letterSpacing = 0.1f)
        // These label fractions match the −50..100 mapping used for powerFrac.
        labels(tm, la, sr, listOf("-50", "0", "50", "100"), listOf(0f, 1f / 3, 2f / 3, 1f))

        // RPM 弧（马力条 + 峰值 + 红线，与速度弧同一 LED 美学）
        val rpmMaxRpm = p.tachMax * 1000f
        val rpmFrac = (f.rpm / rpmMaxRpm).coerceIn(0f, 1f)
        // For non-combustion profiles redFrom is 1.01, which lies above any segment start fraction
        // (the largest is (n−1)/n), so no segment turns red.
        val redFrac = if (p.combustion) p.redline / rpmMaxRpm else 1.01f
        segmentArc(ra, sr, 40,
            rpmFrac, peak(peaks, dt, 1, rpmFrac, 0.5f), redFrom = redFrac)
        text(tm, p.tachLabel, ra + Offset(0f, -sr * 0.3f),
            sr * 0.18f * 0.5f, Cyber.dim, letterSpacing = 0.25f)
        text(tm, f.gear, ra + Offset(0f, sr * 0.06f),
            sr * (if (f.gear.length > 2) 0.26f else 0.38f),
            if (f.limiter) Cyber.red else Cyber.white, FontWeight.Bold)
        val rpmTxt = when (p.gearStyle) {
            // JET shows rpm/100 as a percentage. Other styles round to the nearest 10 with
            // grouping, so 3456 becomes 346*10, shown as "3,460".
            GearStyle.JET -> "${(f.rpm / 100f).roundToInt()}%"
            else -> "%,d".format(Locale.US, (f.rpm / 10f).roundToInt() * 10)
        }
        text(tm, rpmTxt,
            ra + Offset(0f, sr * 0.36f), sr * 0.18f * 0.5f, Cyber.text, letterSpacing = 0.1f)
        // The BOOST label blinks red and white while the limiter condition holds, and is faint
        // otherwise.
        val boost = when {
            limiterOn && blinkOn -> Cyber.red
            limiterOn -> Cyber.white
            else -> Cyber.faint
        }
        text(tm, "BOOST", ra + Offset(0f, sr * 0.55f),
            sr * 0.22f * 0.5f, boost, FontWeight.Bold, 0.3f)
        // Ticks fall every 4 units when tachMax is above 10, and every 2 otherwise. For tachMax 8
        // that gives 0, 2, 4, 6, 8 at fractions 0, 0.25, 0.5, 0.75, 1.
        labels(tm, ra, sr,
            (0..p.tachMax step (if (p.tachMax > 10) 4 else 2)).toList().map { it.toString() },
            (0..p.tachMax step (if (p.tachMax > 10) 4 else 2)).toList()
                .map { it / p.tachMax.toFloat() })

        // 速度弧
        val frac = (f.speedKmh / SPEED_MAX).coerceIn(0f, 1f)
        segmentArc(c, mr, 64,
            frac, peak(peaks, dt, 2, frac, 0.25f))

        text(tm, status, c + Offset(0f, -mr * 0.32f), mr * 0.055f,
            if (status == "NO SIGNAL" || status == "TESLA WAIT") Cyber.yellow else Cyber.dim,
            letterSpacing = 0.3f)
        text(tm, f.speedKmh.roundToInt().toString(),
            c + Offset(0f, mr * 0f), mr * 0.36f, Cyber.white, FontWeight.SemiBold)
        text(tm, "km/h", c + Offset(0f, mr * 0.24f), mr * 0.07f,
            Cyber.dim, letterSpacing = 0.3f)
        spectrum(c + Offset(0f, mr * 0.54f), mr * 1.1f, mr * 0.36f,
            f.spectrum, peaks, peakOffset = 3, dt = dt)
        text(tm, "TRIP %.1f km   MAX %d".format(Locale.US, f.distanceKm, f.maxKmh.roundToInt()),
            c + Offset(0f, mr * 0.86f), mr * 0.055f, Cyber.dim, letterSpacing = 0.15f)
        labels(tm, c, mr,
            (40..280 step 40).toList().map { it.toString() },
            (40..280 step 40).toList().map { it / SPEED_MAX })
        navCorners(tm, f, leftX = la.x - sr, rightX = ra.x + sr,
            dialTop = la.y - sr, Cyber.white, Cyber.dim)
    }
}

/**
 * A peak rises at once to the value, then falls by decay*dt each frame, never below the current
 * value. For example, a stored 0.8 with value 0.5, decay 0.35 and dt 0.1 gives 0.765.
 */
private fun peak(peaks: FloatArray, dt: Float, i: Int, value: Float, decay: Float): Float {
    val p = if (value >= peaks[i]) value else (peaks[i] - decay * dt).coerceAtLeast(value)
    peaks[i] = p
    return p
}

/**
 * Bands on a 0..1 fraction: green below 0.55, yellow below 0.82, red from there up.
 */
private fun ledColor(f: Float): Color =
    when {
        f < 0.55f -> Cyber.green
        f < 0.82f -> Cyber.yellow
        else -> Cyber.red
    }

private fun DrawScope.segmentArc(
    c: Offset, r: Float, n: Int, frac: Float, peakFrac: Float, zeroFrac: Float = 0f,
    negative: Boolean = false, redFrom: Float = 1.01f,
) {
    val on = (frac * n).roundToInt()           // 马力条终点 / 回能终点
    val zero = (zeroFrac * n).roundToInt()     // 零点所在段
    // Clamped so that a peak at 1.0 marks the last segment rather than an index past the end.
    val pk = (peakFrac * n).roundToInt().coerceIn(0, n - 1)
    val step = SWEEP / n
    val gap = step * 0.22f
    val stroke = r * 0.16f
    val ir = r - stroke / 2f
    val tl = Offset(c.x - ir, c.y - ir)
    val size = Size(ir * 2f, ir * 2f)
    for (i in 0 until n) {
        val f = i.toFloat() / n
        // Segments below zero are lit only when negative, from on up to zero. Above zero, a
        // negative value lights nothing. With n=36, zero=12 and −25 %, on is 6, so segments 6–11
        // light blue.
        val lit = if (i < zero) negative && i >= on else if (negative) i >= zero && i < on else i < on
        var col = if (i < zero) Cyber.blue
                  else if (f >= redFrom) Cyber.red else ledColor((f - zeroFrac) / (1f - zeroFrac))
        col = when {
            // The white peak shows only at or beyond the lit end, and only when the peak is more
            // than 0.01 above zero.
            i >= zero && i == pk && pk >= on && peakFrac > zeroFrac + 0.01f -> Cyber.white
            !lit -> col.copy(alpha = 0.16f)                      // 未点亮的 LED 调暗
            else -> col
        }
        // Each segment covers step minus gap degrees and is centered in its slot, leaving gap/2 on
        // each side.
        drawArc(
            color = col,
            startAngle = START + i * step + gap / 2f,
            sweepAngle = step - gap,
            useCenter = false,
            topLeft = tl,
            size = size,
            style = Stroke(width = stroke, cap = StrokeCap.Butt),
        )
    }
}

private fun DrawScope.labels(
    tm: TextMeasurer, c: Offset, r: Float,
    texts: List<String>, fracs: List<Float>,
) {
    for (i in texts.indices) {
        // Labels sit at 0.72 r, inside the ring, at the same angle formula the segments use.
        val a = Math.toRadians((START + SWEEP * fracs[i]).toDouble())
        val pos = Offset(c.x + cos(a).toFloat() * (r * 0.72f), c.y + sin(a).toFloat() * (r * 0.72f))
        text(tm, texts[i], pos, r * 0.17f * 0.5f, Cyber.text, FontWeight.Medium)
    }
}

private fun DrawScope.spectrum(
    c: Offset, w: Float, h: Float, level: FloatArray,
    peaks: FloatArray, peakOffset: Int, dt: Float,
) {
    val rows = 14
    val cols = 24
    val cell = w / cols
    val gx = cell * 0.25f
    val gy = h / rows * 0.28f
    val rowH = h / rows
    val x0 = c.x - w / 2f
    // y0 is the bottom edge of the grid, and rows are stacked upward from it.
    val y0 = c.y + h / 2f
    for (col in 0 until cols) {
        // 电平不足 24 列时，多出的列按 0 显示
        val lv = if (col < level.size) level[col] else 0f
        val pki = peakOffset + col
        // The same peak hold as peak(), with a fixed fall rate of 0.9 per second.
        peaks[pki] = if (lv >= peaks[pki]) lv else (peaks[pki] - 0.9f * dt).coerceAtLeast(lv)
        val on = (lv * rows).roundToInt()
        val pk = (peaks[pki] * rows).roundToInt().coerceIn(0, rows - 1)
        val x = x0 + col * cell + gx / 2f
        for (row in 0 until rows) {
            val f = row.toFloat() / rows
            val y = y0 - (row + 1) * rowH + gy / 2f
            val cellColor = when {
                // The peak cell turns white only at or above the lit height, and only when the
                // peak exceeds 0.02, so a silent column shows no marker.
                row == pk && pk >= on && peaks[pki] > 0.02f -> Cyber.white
                row < on -> ledColor(f)
                else -> ledColor(f).copy(alpha = 0.12f)
            }
            drawRect(cellColor, Offset(x, y), Size(cell - gx, rowH - gy))
        }
    }
}
