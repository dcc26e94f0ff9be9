/*
 * Draws the EMBER dashboard on one Canvas from a DashFrame and an EngineProfile. Speed is clamped
 * to a 0..1 fraction that drives the filled arc, the white outer ring and the needle. All geometry
 * scales from one unit s, so the layout keeps its proportions at any size. Centre text shows speed
 * and distance, and three stats on each side come from stat, with times formatted by clock.
 */
package com.brarotra.revdash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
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
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** 정적 눈금 호 각도(0..1 → 135°..405°) */
private fun dialAngle(f: Float): Float = START + f * SWEEP

/** EMBER 클러스터: 속도 호 + 중앙 속도/거리 + 좌우 통계 */
@Composable
fun EmberCluster(f: DashFrame, p: EngineProfile, lang: Lang, modifier: Modifier) {
    // The argument is the layout cache size, so labels redrawn every frame can reuse their
    // measured layouts.
    val tm = rememberTextMeasurer(96)
    val ac = Color(p.accent)   // 미사용 — EMBER 팔레트 고정

    Canvas(modifier) {
        // Scale unit taken as the smaller of two limits: a 1000×400 canvas gives min(192, 270) =
        // 192.
        val s = minOf(size.height * 0.48f, size.width * 0.27f)
        // Moves the centre down by 6% of s, below the canvas midpoint.
        val c = Offset(size.width / 2f, size.height / 2f + s * 0.06f)
        // Clamped, so negative or overlarge speeds pin the arc to its ends; half of SPEED_MAX
        // gives 0.5.
        val vf = (f.speedKmh / SPEED_MAX).coerceIn(0f, 1f)
        val rr = s * 0.80f
        // The band spans rr ± sw/2, which is 0.62s to 0.98s; the ticks, ring and needle are placed
        // from these bounds.
        val sw = s * 0.36f

        // 호 트랙(정적) + 채움(속도)
        drawArc(Ember.unlit, START, SWEEP, false, Offset(c.x - rr, c.y - rr),
                Size(rr * 2, rr * 2), style = Stroke(sw))
        // Skipped at zero speed; otherwise the sweep grows in proportion to vf.
        if (vf > 0f) drawArc(Ember.lit, START, SWEEP * vf, false, Offset(c.x - rr, c.y - rr),
                Size(rr * 2, rr * 2), style = Stroke(sw))
        // 외곽 눈금: 어두운 절개 틱
        for (i in 1 until 16) {
            // i runs from 1 to 15, giving 15 cuts at sixteenths and leaving both ends of the arc
            // uncut.
            val a = Math.toRadians(dialAngle(i / 16f).toDouble())
            val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
            // Extends 1px past both band edges so each cut passes fully through the stroke.
            drawLine(Color.Black, Offset(c.x + ca * (rr - sw / 2 - 1f), c.y + sa * (rr - sw / 2 - 1f)),
                Offset(c.x + ca * (rr + sw / 2 + 1f), c.y + sa * (rr + sw / 2 + 1f)), s * 0.012f)
        }

        // 바깥 흰색 속도 링(속도만큼)
        val rp = s * 0.995f
        // The ring at 0.995s sits just outside the band's outer edge at 0.98s.
        val ringSw = s * 0.028f
        if (vf > 0f) {
            drawArc(Ember.white, START, SWEEP * vf, false,
                Offset(c.x - rp, c.y - rp), Size(rp * 2, rp * 2),
                style = Stroke(ringSw, cap = StrokeCap.Round))
        }
        // 끝 지점(최대값)에 흰색 반경선
        val na = Math.toRadians(dialAngle(1f).toDouble())
        val cna = cos(na).toFloat(); val sna = sin(na).toFloat()
        // The end marker starts 0.04s inside the band's outer edge and reaches the ring radius.
        drawLine(Ember.white, Offset(c.x + cna * (rr + sw / 2f - s * 0.04f), c.y + sna * (rr + sw / 2f - s * 0.04f)),
                 Offset(c.x + cna * rp, c.y + sna * rp), ringSw, cap = StrokeCap.Round)
        // 현재 속도 지점의 흰색 바늘
        val ca = Math.toRadians(dialAngle(vf).toDouble())
        val pc = cos(ca).toFloat(); val ps = sin(ca).toFloat()
        // The needle runs from 0.56s, inside the band's inner edge at 0.62s, out to the ring.
        drawLine(Ember.white, Offset(c.x + pc * s * 0.56f, c.y + ps * s * 0.56f),
                 Offset(c.x + pc * rp, c.y + ps * rp), s * 0.024f, cap = StrokeCap.Round)
        // 0 / 320 끝값 숫자 직접 표시
        for ((fr, v) in listOf(0f to "0", 1f to SPEED_MAX.roundToInt().toString())) {
            // End labels sit at 0.52s, just inside the band.
            val aa = Math.toRadians(dialAngle(fr).toDouble())
            text(tm, v, Offset(c.x + cos(aa).toFloat() * s * 0.52f,
                 c.y + sin(aa).toFloat() * s * 0.52f), s * 0.12f, Ember.white, FontWeight.Bold)
        }
        // 중앙: km/h 초소형 + 속도 대형 + 거리 아래 작게
        text(tm, "km/h", c + Offset(0f, -s * 0.30f), s * 0.10f, Ember.white)
        text(tm, f.speedKmh.roundToInt().toString(), c + Offset(0f, s * 0.02f),
             s * 0.40f, Ember.white, FontWeight.Bold)
        val distM = f.distanceKm * 1000f
        // Below 1000 m it shows metres, so 0.4567 km becomes "456.7 m" and 12.345 km becomes
        // "12.35 km". Locale.US keeps the decimal point fixed.
        val distStr = if (distM < 1000f) "%.1f m".format(Locale.US, distM) else "%.2f km".format(Locale.US, f.distanceKm)
        text(tm, distStr, c + Offset(0f, s * 0.50f), s * 0.10f, Ember.dim)

        // 좌우 패널 라벨/값
        val mx = (c.x - s) / 2f        // 좌측 패널 중심
        val nx = size.width - mx       // 우측 패널 중심
        val kl = size.height * 0.042f; val vsz = size.height * 0.068f
        // AVG. SPEED = 트립 평균(이동거리 ÷ 트립시간)
        val tripH = f.tripSec / 3600f
        // The guard avoids dividing by a near-zero trip time, so the average reads 0 during the
        // first second.
        val avgKmh = if (f.tripSec > 1f) f.distanceKm / tripH else 0f
        val jet = p.gearStyle == GearStyle.JET
        stat(tm, Offset(mx, size.height * 0.22f), "AVG. SPEED", "${avgKmh.roundToInt()} km/h", kl, vsz)
        stat(tm, Offset(mx, size.height * 0.50f), "TIME", clock(f.tripSec), kl, vsz)
        // For JET, 8750 rpm shows as "88%"; otherwise the rpm is rounded to tens and grouped, so
        // 8754 shows as "8,750". The value turns red while the limiter is active.
        stat(tm, Offset(mx, size.height * 0.78f),
             if (jet) "THRUST" else "RPM",
             if (jet) "${(f.rpm / 100f).roundToInt()}%"
             else "%,d".format(Locale.US, (f.rpm / 10f).roundToInt() * 10),
             kl, vsz, if (f.limiter) Ember.red else Ember.white)
        stat(tm, Offset(nx, size.height * 0.22f), "MAX. SPEED", "${f.maxKmh.roundToInt()} km/h", kl, vsz)
        stat(tm, Offset(nx, size.height * 0.50f), "STOP TIME", clock(f.stopSec), kl, vsz)
        stat(tm, Offset(nx, size.height * 0.78f), "GEAR", f.gear, kl, vsz)

        // 카메라 배지 + 턴바이턴 스트립(하단 좌/우)
        f.cam?.let { camBadge(tm, it, Offset(mx, size.height * 0.925f), size.height * 0.085f, 0, Ember.white) }
        turnStrip(tm, f.turns, Offset(nx, size.height * 0.925f), size.height * 0.085f,
                  0, Ember.white, Ember.dim)
    }
}

/**
 * Draws the label dimmed, above point c by 0.55 of the value size, and the value below c by 0.45
 * of the label size.
 */
private fun DrawScope.stat(tm: TextMeasurer, c: Offset, label: String, value: String, ls: Float, vs: Float,
                           valueColor: Color = Ember.white) {
    text(tm, label, c + Offset(0f, -vs * 0.55f), ls, Ember.dim, FontWeight.Medium, 0.08f)
    text(tm, value, c + Offset(0f, ls * 0.45f), vs, valueColor)
}

/**
 * Drops the fraction and switches to h:mm:ss from one hour: 3725.9 gives "1:02:05" and 125 gives
 * "02:05".
 */
private fun clock(sec: Float): String {
    val s = sec.toInt()
    return if (s >= 3600) "%d:%02d:%02d".format(Locale.US, s / 3600, (s / 60) % 60, s % 60)
    else "%02d:%02d".format(Locale.US, s / 60, s % 60)
}
