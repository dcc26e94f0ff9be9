package com.brarotra.revdash.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brarotra.revdash.DashFrame
import com.brarotra.revdash.nav.CamInfo
import com.brarotra.revdash.nav.NavStep
import com.brarotra.revdash.nav.Turn

import java.util.Locale

import kotlin.math.sqrt

private val SIGN_RED = Color(0xFFE0322B)   // cerchio di limite, stile segnale stradale
val NAV_BAD = Color(0xFFE5483D)

/** Distanza compatta: "420 m" / "2.3 km" (locale US, virgola→punto). */
fun distText(m: Int): String =
    if (m >= 1000) String.format(Locale.US, "%.1f km", m / 1000f) else "$m m"

/** Larghezza in px del testo con il font condensato a cifre tabellari. */
private fun DrawScope.textW(tm: TextMeasurer, s: String, sizePx: Float, weight: FontWeight): Float =
    tm.measure(
        s,
        TextStyle(fontSize = sizePx.toSp(), fontWeight = weight, fontFamily = Condensed, fontFeatureSettings = "tnum"),
    ).size.width.toFloat()

/** Cerchio "prossimo autovelox": disco bianco + bordo rosso, limite in nero, distanza accanto. */
fun DrawScope.camBadge(
    tm: TextMeasurer,
    cam: CamInfo,
    anchor: Offset,            // bordo del badge, a metà altezza
    d: Float,                  // diametro del cerchio
    align: Int,                // -1 parte dall'anchor, +1 finisce all'anchor, altrimenti centrato
    textCol: Color,
) {
    val txt = d * 0.6f
    val distLabel = distText(cam.distM)
    val txtGap = d * 0.22f
    // Full badge width is circle, gap and distance label, so align +1 or 0 places the whole group
    // and not just the circle.
    val w = d + txtGap + textW(tm, distLabel, txt, FontWeight.SemiBold)
    val left = when (align) { -1 -> anchor.x; 1 -> anchor.x - w; else -> anchor.x - w / 2 }
    val c = Offset(left + d / 2f, anchor.y)

    drawCircle(Color.White, d / 2f, c)
    // The ring is centred at 0.88 of the radius with a stroke of 0.24 of the radius, so it covers
    // 0.76r to 1.0r and its outer edge meets the white disc edge.
    drawCircle(SIGN_RED, d / 2f * 0.88f, c, style = Stroke(d / 2f * 0.24f))
    // A limit of zero or less means no known limit, so the badge shows "CAM" instead.
    if (cam.limit > 0) {
        // Three-digit limits use 0.34d instead of 0.42d so they fit inside the ring.
        text(tm, cam.limit.toString(), c, d * (if (cam.limit >= 100) 0.34f else 0.42f), Color.Black, FontWeight.Bold)
    } else {
        text(tm, "CAM", c, d * 0.24f, Color.Black, FontWeight.Bold)
    }
    // Se cam.over la distanza diventa rossa.
    text(tm, distLabel, Offset(left + d + txtGap, anchor.y), txt,
        if (cam.over) NAV_BAD else textCol, FontWeight.SemiBold, align = -1)
}

/** Strip manovre: freccia grande + distanza, poi le prossime compatte con la loro distanza. */
fun DrawScope.turnStrip(
    tm: TextMeasurer,
    steps: List<NavStep>,
    anchor: Offset,
    d: Float,
    align: Int,                // -1 strip parte dall'anchor, +1 finisce all'anchor, altrimenti centrata
    main: Color,
    dim: Color,
) {
    // With no steps there is nothing to draw, and steps[0] would throw.
    if (steps.isEmpty()) return
    val txt = d * 0.6f
    val arrowSm = d * 0.58f
    val txtSm = d * 0.32f
    val first = steps[0]
    val firstDist = first.distM?.let { distText(it) }
    val firstW = firstDist?.let { textW(tm, it, txt, FontWeight.SemiBold) } ?: 0f
    val gap = d * 0.18f

    val subW = d * 0.42f
    val rest = steps.drop(1)
    // Larghezza per slot: cresce con la distanza se è più larga della freccia.
    val slotW = rest.map { s ->
        val dl = s.distM?.let { distText(it) }
        // A slot is never narrower than the small arrow, and a wider label widens it.
        maxOf(arrowSm, dl?.let { textW(tm, it, txtSm, FontWeight.Medium) } ?: 0f)
    }
    // Example with d = 40, no first distance and one narrow later step: 40 + 16.8 + 23.2 = 80.
    val total = d + (if (firstDist != null) gap + firstW else 0f) +
        slotW.sum() + subW * rest.size
    val x = when (align) { -1 -> anchor.x; 1 -> anchor.x - total; else -> anchor.x - total / 2 }
    val y = anchor.y

    // Prima manovra, grande.
    turnArrow(first.turn, Offset(x, y - d / 2f), d, main)
    var cur = x + d
    if (firstDist != null) {
        text(tm, firstDist, Offset(cur + gap, y), txt, main, FontWeight.SemiBold, align = -1)
        cur += gap + firstW
    }
    // Manovre successive (compatte, rialzate), ognuna con la propria distanza sotto la freccia.
    val raise = txtSm * 0.6f
    // The label goes at ay + arrowSm/2 + raise, which equals y + arrowSm/2, so only the arrows
    // move up.
    val ay = y - raise
    rest.forEachIndexed { idx, s ->
        cur += subW
        val cx = cur + slotW[idx] / 2f
        turnArrow(s.turn, Offset(cx - arrowSm / 2f, ay - arrowSm / 2f), arrowSm, dim)
        s.distM?.let {
            text(tm, distText(it), Offset(cx, ay + arrowSm / 2f + raise), txtSm,
                dim, FontWeight.Medium)
        }
        // Each later step advances by subW and then by its own slot, in the same order the width
        // was summed.
        cur += slotW[idx]
    }
}

/**
 * Angoli della dashboard sopra il quadrante: autovelox (SX) e manovre (DX).
 * Non disegna nulla se non ci sono né autovelox né manovre.
 */
fun DrawScope.navCorners(
    tm: TextMeasurer,
    f: DashFrame,
    leftX: Float,
    rightX: Float,
    dialTop: Float,
    main: Color,
    dim: Color,
) {
    if (f.cam == null && f.turns.isEmpty()) return
    val topY = 36.dp.toPx()
    val availH = dialTop - topY
    // The disc is 80% of the free height, capped at 13% of the canvas height, and never below 26dp
    // even when that overflows.
    val disk = minOf(availH * 0.8f, size.height * 0.13f).coerceAtLeast(26.dp.toPx())
    // When the disc is taller than the free height, or the free height is negative, the centre
    // moves down so the disc top stays at topY.
    val cy = topY + maxOf(availH, disk) / 2f
    val ePad = 24.dp.toPx()

    f.cam?.let { camBadge(tm, it, Offset(maxOf(leftX, ePad), cy), disk, -1, main) }
    // align 1 ends the strip at the anchor, kept at least 24dp from the right edge.
    turnStrip(tm, f.turns, Offset(minOf(rightX, size.width - ePad), cy), disk, 1, main, dim)
}

private fun arrowPoint(topLeft: Offset, d: Float, fx: Float, fy: Float) =
    Offset(topLeft.x + fx * d, topLeft.y + fy * d)

/** Freccia di manovra vettoriale con punta, dentro un quadrato d×d alle coord. (topLeft..+d). */
fun DrawScope.turnArrow(turn: Turn, topLeft: Offset, d: Float, color: Color) {
    val stroke = d * 0.11f
    if (turn == Turn.ARRIVE) {
        drawCircle(color, d * 0.30f, arrowPoint(topLeft, d, 0.5f, 0.5f), style = Stroke(stroke))
        drawCircle(color, d * 0.10f, arrowPoint(topLeft, d, 0.5f, 0.5f))
        return
    }
    // Percorso in coord. normalizzate (fx,fy); l'ultimo punto è la punta — su = avanti.
    val path: List<Offset> = when (turn) {
        Turn.STRAIGHT -> listOf(
            arrowPoint(topLeft, d, 0.5f, 0.94f),
            arrowPoint(topLeft, d, 0.5f, 0.08f),
        )
        Turn.RIGHT -> listOf(
            arrowPoint(topLeft, d, 0.30f, 0.94f),
            arrowPoint(topLeft, d, 0.30f, 0.42f),
            arrowPoint(topLeft, d, 0.92f, 0.42f),
        )
        Turn.LEFT -> listOf(
            arrowPoint(topLeft, d, 0.70f, 0.94f),
            arrowPoint(topLeft, d, 0.70f, 0.42f),
            arrowPoint(topLeft, d, 0.08f, 0.42f),
        )
        Turn.SLIGHT_RIGHT -> listOf(
            arrowPoint(topLeft, d, 0.38f, 0.94f),
            arrowPoint(topLeft, d, 0.38f, 0.58f),
            arrowPoint(topLeft, d, 0.82f, 0.14f),
        )
        Turn.SLIGHT_LEFT -> listOf(
            arrowPoint(topLeft, d, 0.62f, 0.94f),
            arrowPoint(topLeft, d, 0.62f, 0.58f),
            arrowPoint(topLeft, d, 0.18f, 0.14f),
        )
        Turn.EXIT -> listOf(  // rampa/bivio: tronco, poi si divide a destra
            arrowPoint(topLeft, d, 0.36f, 0.94f),
            arrowPoint(topLeft, d, 0.36f, 0.10f),
            arrowPoint(topLeft, d, 0.36f, 0.64f),
            arrowPoint(topLeft, d, 0.82f, 0.18f),
        )
        Turn.UTURN -> listOf(
            arrowPoint(topLeft, d, 0.68f, 0.94f),
            arrowPoint(topLeft, d, 0.68f, 0.36f),
            arrowPoint(topLeft, d, 0.62f, 0.20f),
            arrowPoint(topLeft, d, 0.50f, 0.14f),
            arrowPoint(topLeft, d, 0.38f, 0.20f),
            arrowPoint(topLeft, d, 0.32f, 0.36f),
            arrowPoint(topLeft, d, 0.32f, 0.84f),
        )
        // This branch is never reached, because ARRIVE already returned above; it only makes the
        // when exhaustive.
        Turn.ARRIVE -> return
    }
    // Per EXIT: prosecuzione dritta attenuata, poi la freccia lungo la diramazione.
    val shaft = if (turn == Turn.EXIT) {
        drawLine(color.copy(alpha = color.alpha * 0.4f), path[0], path[1], stroke * 0.8f,
            cap = StrokeCap.Round)
        // The arrow runs from the start to the fork point on the trunk and then to the branch tip.
        listOf(path[0], path[2], path[3])
    } else path

    // Corpo della freccia (punta esclusa).
    val last = shaft.last(); val prev = shaft[shaft.size - 2]
    val dx = last.x - prev.x; val dy = last.y - prev.y
    // The last two points differ in every shape, so len is never zero.
    val len = sqrt(dx * dx + dy * dy)
    val ah = d * 0.30f
    // (ux, uy) has length ah = 0.3d along the last segment; the body stops 0.7·ah short of the
    // tip, so the round cap stays under the head.
    val ux = dx / len * ah; val uy = dy / len * ah
    // accorcia l'ultimo segmento per far entrare la punta
    val end = Offset(last.x - ux * 0.70f, last.y - uy * 0.70f)

    val p = Path().apply {
        moveTo(shaft[0].x, shaft[0].y)
        for (i in 1 until shaft.size - 1) lineTo(shaft[i].x, shaft[i].y)
        lineTo(end.x, end.y)
    }
    drawPath(p, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))

    // Punta (triangolo) ad arrivo last.
    val tip = Path().apply {
        moveTo(last.x, last.y)
        // The head base is ah behind the tip, and the perpendicular (-uy, ux)·0.6 makes it 1.2·ah
        // wide.
        lineTo(last.x - ux - uy * 0.6f, last.y - uy + ux * 0.6f)
        lineTo(last.x - ux + uy * 0.6f, last.y - uy - ux * 0.6f)
        close()
    }
    drawPath(tip, color)
}
