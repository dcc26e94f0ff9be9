/*
 * Shared fonts, dial constants and value helpers for the gauges. The power helpers read a
 * DashFrame, using powerKw and falling back to estKw when powerKw is null. Text gets one style in
 * two places: measured and drawn at a point inside a DrawScope, or laid out by the Txt composable.
 * Both use tabular figures and the Condensed family by default.
 */
package com.brarotra.revdash.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.brarotra.revdash.DashFrame
import com.brarotra.revdash.R

import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Black maps to the bold file as well, so Black text renders the same as Bold.
 */
val Heavy = FontFamily(
    Font(R.font.barlow_condensed_regular, FontWeight.Normal),
    Font(R.font.barlow_condensed_medium, FontWeight.Medium),
    Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
    Font(R.font.barlow_condensed_bold, FontWeight.Black),
)

val Display = FontFamily(Font(R.font.michroma_regular, FontWeight.Normal))

/**
 * Condensed and Mono are aliases of Heavy, so changing Heavy changes all three.
 */
val Condensed: FontFamily = Heavy
val Mono = Heavy

const val SPEED_MAX = 320f
const val START = 135f
const val SWEEP = 270f

/**
 * Compares the quotient to its nearest integer, so the tolerance scales with step: 7.5/2.5 = 3
 * gives true, while 7.6/2.5 = 3.04 gives false.
 */
fun isMultiple(v: Float, step: Float): Boolean {
    val q = v / step
    return abs(q - q.roundToInt()) < 0.01f
}

/**
 * The value is halved and then clamped: 150 kW gives 75, 250 kW gives 100, and -120 kW gives -50.
 */
fun powerPercent(f: DashFrame): Float = ((f.powerKw ?: f.estKw) / 2f).coerceIn(-50f, 100f)
/**
 * kotlin.math.round rounds halves to the even integer, so 12.5 shows as 12 and 13.5 shows as 14.
 */
fun displayKw(f: DashFrame): Int = round(f.powerKw ?: f.estKw).toInt()

fun DrawScope.text(
    tm: TextMeasurer, s: String, center: Offset, sizePx: Float, color: Color,
    weight: FontWeight = FontWeight.Normal, letterSpacing: Float = 0f, font: FontFamily = Condensed,
    align: Int = 0, italic: Boolean = false,
) {
    // letterSpacing is a fraction of sizePx, so size 40 with 0.1 gives 4 px of spacing.
    val style = TextStyle(
        color = color,
        fontSize = sizePx.toSp(),
        fontWeight = weight,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontFamily = font,
        fontFeatureSettings = "tnum",
        letterSpacing = (sizePx * letterSpacing).toSp(),
    )
    val layout = tm.measure(s, style)
    // align -1=LEFT(왼쪽 가장자리 x=center), 0=CENTER, 1=RIGHT
    val x = when (align) {
        -1 -> center.x
        // With a width of 60 and center.x of 100, the left edge is 100 for align -1, 40 for align
        // 1, and 70 for any other value.
        1 -> center.x - layout.size.width
        else -> center.x - layout.size.width / 2f
    }
    drawText(layout, topLeft = Offset(x, center.y - layout.size.height / 2f))
}

@Composable
fun Txt(
    text: String,
    fontSize: TextUnit,
    color: Color,
    weight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = 0.sp,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    font: FontFamily = Condensed,
) {
    BasicText(
        text, modifier = modifier,
        style = TextStyle(
            color = color, fontSize = fontSize, fontWeight = weight, fontFamily = font,
            fontFeatureSettings = "tnum", letterSpacing = letterSpacing,
        ),
        maxLines = maxLines,
    )
}
