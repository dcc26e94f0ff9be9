/*
 * Draws the intro screen: a black backdrop with the REVDASH wordmark, an accent line under it, and
 * a bottom row with two language choices and a start button. Each opacity and the line width are
 * worked out from the controller's `splashSec` clock on every composition, so the timeline only
 * moves as that value changes. The start button's blink runs on its own infinite transition and is
 * multiplied by its time-based fade. Language taps call `setLanguage`, and the start button calls
 * `startFromSplash`.
 */
package com.brarotra.revdash.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarotra.revdash.DashController

/*
 * SplashScreen — black full-screen.
 *
 * Choreography (seconds):
 *   0.0–0.4  total black
 *   0.4–1.6  "REVDASH" fades in
 *   1.0–3.3  accent rule grows (smoothstep)
 *   1.4–2.2  bottom row (language + start button) fades in
 *   2.6–3.4  wordmark dims to 30%
 *   3.4–3.9  wordmark relights to full
 *   4.3–4.8  the start button fades in, blinks and becomes tappable
 *
 * The language words switch the language; only the start button calls
 * `startFromSplash()`.
 */
@Composable
fun SplashScreen(c: DashController) {
    val sp = c.splashSec
    val accent = Color(c.profile.accent)

    // Wordmark alpha over the splash timeline.
    val wmAlpha = when {
        sp < 0.4f -> 0f
        // Linear ramp over 1.2 s; at sp = 1.0 the alpha is 0.6 / 1.2 = 0.5.
        sp < 1.6f -> (sp - 0.4f) / 1.2f
        sp < 2.6f -> 1f
        // At sp = 3.0 this gives 1 - 0.4 × 0.875 = 0.65. It reaches 0.3 at 3.4, where the next
        // branch starts, so there is no jump.
        sp < 3.4f -> 1f - (sp - 2.6f) * 0.7f / 0.8f   // 1.0 → 0.3
        sp < 3.9f -> 0.3f + (sp - 3.4f) * 0.7f / 0.5f // 0.3 → 1.0
        else -> 1f
    }
    // smoothstep eased progress for the rule draw-out
    val tr = ((sp - 1.0f) / 2.3f).coerceIn(0f, 1f)
    // Smoothstep 3t² − 2t³ starts and ends with zero slope. At tr = 0.25, ease = 0.0625 × 2.5 ≈
    // 0.156, so the line is about 47 dp wide.
    val ease = tr * tr * (3f - 2f * tr)
    // Reaches 0.5 at sp = 1.8 and stays clamped at 1 after 2.2.
    val langAlpha = ((sp - 1.4f) / 0.8f).coerceIn(0f, 1f)
    // The start button stays hidden until 4.3 s, then fades in.
    val startAlpha = ((sp - 4.3f) / 0.5f).coerceIn(0f, 1f)

    // The start button blinks between 45% and full opacity.
    val blink by rememberInfiniteTransition(label = "blink")
        .animateFloat(
            initialValue = 0.45f, targetValue = 1.0f,
            animationSpec = infiniteRepeatable(tween(550, easing = LinearEasing), RepeatMode.Reverse),
            label = "a",
        )

    // Tapping the splash on its own does nothing.
    val splashClick = remember { {} }
    // remember(c) keeps each handler the same lambda across recompositions and rebuilds it only
    // when the controller instance changes.
    val setKo = remember(c) { { c.setLanguage("ko") } }
    val setEn = remember(c) { { c.setLanguage("en") } }
    val startFromSplash = remember(c) { { c.startFromSplash() } }

    // The full-screen clickable has no indication, so background taps show no ripple and run the
    // empty handler.
    Box(Modifier.fillMaxSize().background(Color.Black)
        .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = splashClick)) {
        // The bottom padding lifts the wordmark group slightly above the exact centre.
        Column(Modifier.align(Alignment.Center).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Txt("REVDASH", 52.sp, Color.White, letterSpacing = 14.sp,
                modifier = Modifier.alpha(wmAlpha), font = Display)
            Spacer(Modifier.height(18.dp))
            // Width is 0 dp before sp = 1.0 and 300 dp from 3.3 on.
            Box(Modifier.width((300f * ease).dp).height(1.dp).background(accent))
        }

        // Bottom row: language (left) + START ENGINE (right)
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .padding(horizontal = 44.dp, vertical = 30.dp).alpha(langAlpha),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A word is highlighted only when `langSetting` equals its code. Any other value
            // leaves both words grey.
            LangWord("한국어", c.langSetting == "ko", setKo)
            Spacer(Modifier.width(22.dp))
            LangWord("English", c.langSetting == "en", setEn)
            // The weighted spacer takes the leftover width, which pushes the start button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // Opacity is blink × fade, so at full fade it swings between 0.45 and 1 with 550 ms
            // each way. Taps are enabled only once the fade is above 0.5, which happens after sp =
            // 4.55.
            Row(
                Modifier.alpha(blink * startAlpha)
                    .border(1.dp, Color.White.copy(alpha = 0.9f))
                    .clickable(enabled = startAlpha > 0.5f, onClick = startFromSplash)
                    .padding(horizontal = 26.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label comes from the current language strings and is upper-cased.
                Txt(c.lang.guideStart.uppercase(), 14.sp, Color.White, weight = FontWeight.Medium, letterSpacing = 3.sp)
                Txt("→", 15.sp, Color.White)
            }
        }
    }
}

/**
 * Shows one language choice as a label with a short underline. White means selected and grey means
 * not, and tapping runs the given handler with no ripple.
 */
@Composable
private fun LangWord(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClick),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Txt(label, 13.sp, if (selected) Color.White else Color(0xFF6E6E72), weight = FontWeight.Medium, letterSpacing = 1.sp)
        Spacer(Modifier.height(5.dp))
        // When not selected, the underline is transparent rather than removed, so the word keeps
        // the same height in both states and the row does not shift.
        Box(Modifier.width(22.dp).height(1.dp).background(if (selected) Color.White else Color.Transparent))
    }
}
