/*
 * Shows a first-run guide overlay that steps through the title and body pairs in
 * `c.lang.guidePages`. The page index picks a gesture, a highlight rectangle and a hand anchor.
 * One infinite transition drives the hand's position and scale and the crawl of the dashed
 * outline. A Canvas draws the outline plus a hold ring or a swipe path, text glyphs add arrows,
 * and a bottom panel moves between pages until `dismissGuide` is called. The overlay also writes
 * `c.pickerOpen` and resets it to false when it leaves composition.
 */
package com.brarotra.revdash.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarotra.revdash.DashController
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

// 첫 실행 가이드 — 인터랙티브 오버레이 (스킨 테마, 점선 하이라이트 + 손모양 애니 +
// 스와이프 화살표).
@Composable
fun GuideScreen(c: DashController) {
    val theme = c.skin.theme
    val s = c.lang
    val pages = s.guidePages
    // The page index is local remembered state starting at 0; only the Prev, Next and Start
    // buttons below change it.
    var page by remember { mutableIntStateOf(0) }
    val isLast = page == pages.size - 1
    // 페이지 → 제스처
    val gesture = when (page) { 0 -> Gesture.SWIPE_H; 1 -> Gesture.SWIPE_V; 2 -> Gesture.HOLD; else -> Gesture.TAP }

    // 페이지 4에서만 피커 표시, 그 외 자동 숨김
    LaunchedEffect(page) { c.pickerOpen = (page == 4) }
    // `onDispose` runs only when the overlay leaves composition, so the picker is closed whichever
    // page was showing, including after Skip.
    DisposableEffect(Unit) { onDispose { c.pickerOpen = false } }

    // ── 펄스(1.8초 루프) ── 손모양 이동·스케일, dash: 하이라이트 점선 흐름
    val tr = rememberInfiniteTransition(label = "guide")
    // `ph` rises linearly from 0 to 1 every 1800 ms and then restarts; the hand offset, hold fill
    // and tap press below are all functions of `ph`, so they share this cycle.
    val ph by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "ph")
    // `dashOff` is passed as the dash phase of the outline; it restarts every 900 ms, twice per
    // `ph` loop, which makes the dashes appear to crawl.
    val dashOff by tr.animateFloat(0f, 24f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart), label = "dash")

    val interaction = remember { MutableInteractionSource() }
    // The constraints supply the overlay size in pixels, and everything below is placed by
    // absolute pixel offsets from it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.58f))           // 전체 50~60% 어둡게
            .clickable(interactionSource = interaction, indication = null) { }  // 비조작 영역 터치 차단
    ) {
        val d = LocalDensity.current
        val W = constraints.maxWidth.toFloat(); val H = constraints.maxHeight.toFloat()
        val pad = d.run { 22.dp.toPx() }
        // 하이라이트 박스 + 손 앵커
        val hole: Rect; val anchor: Offset
        // Pages 3 and 4 point at small regions near the top edge, and every other page frames most
        // of the screen. For example, with W=1000 px and density 2, page 3's hole spans x 396 to
        // 604 and y 4 to 84.
        when (page) {
            3 -> { anchor = Offset(W / 2 + d.run { 6.dp.toPx() }, d.run { 40.dp.toPx() })
                   hole = Rect(W / 2 - d.run { 52.dp.toPx() }, d.run { 2.dp.toPx() }, W / 2 + d.run { 52.dp.toPx() }, d.run { 42.dp.toPx() }) }
            4 -> { anchor = Offset(d.run { 126.dp.toPx() }, d.run { 50.dp.toPx() })
                   hole = Rect(d.run { 10.dp.toPx() }, d.run { 8.dp.toPx() }, W * 0.56f, d.run { 50.dp.toPx() }) }
            else -> { anchor = Offset(W / 2, H * 0.44f)
                   hole = Rect(pad, d.run { 44.dp.toPx() }, W - pad, H - d.run { 120.dp.toPx() }) }
        }
        // Horizontal swipes scale with the width and all other gestures scale with the height;
        // W=1000 gives a horizontal amplitude of 170 px.
        val amp = if (gesture == Gesture.SWIPE_H) W * 0.17f else H * 0.19f
        // `sv` swings between -amp and +amp once per `ph` cycle.
        val sv = sin(ph * 2f * PI.toFloat()) * amp
        val hx = anchor.x + if (gesture == Gesture.SWIPE_H) sv else 0f
        // The value is negated so that the vertical hand moves upward during the first half of the
        // cycle, where the sine is positive.
        val hy = anchor.y + if (gesture == Gesture.SWIPE_V) -sv else 0f
        // For the hold gesture, `ph=0.075` gives 0.5 and `ph=0.9` gives 0.5 as the ring empties.
        // For tap, the value stays in 0.5..1. Swipes use a constant 0.5.
        val scale = when (gesture) {
            // hold: 0→1 차오른 뒤 유지, 끝에서 다시 감소
            Gesture.HOLD -> if (ph < 0.15f) (ph / 0.15f) else if (ph < 0.8f) 1f else ((1f - ph) / 0.2f)
            // tap: 눌림(1.0→0.5) 후 복귀(0.5→1.0), 루프당 2회
            Gesture.TAP -> {
                // This local `c` shadows the controller within the block. Doubling the phase
                // before taking `% 1` yields two presses per loop; for example, a cycle value of
                // 0.09 gives 0.75, and 0.59 gives 0.5+0.5·0.5=0.75.
                val c = (ph * 2f) % 1f
                if (c < 0.18f) 1f - (c / 0.18f) * 0.5f else 0.5f + ((c - 0.18f) / 0.82f).coerceAtMost(1f) * 0.5f
            }
            else -> 0.5f
        }

        // 점선 하이라이트 사각형 + hold 링 / 스와이프 경로선
        Canvas(Modifier.fillMaxSize()) {
            // The outline uses 10 dp dashes with 8 dp gaps, and the pattern is shifted by
            // `dashOff`.
            val stroke = Stroke(width = 2f.dpPx(d), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f.dpPx(d), 8f.dpPx(d)), dashOff))
            drawRoundRect(theme.text.copy(alpha = 0.95f), Offset(hole.left, hole.top), Size(hole.width, hole.height),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(16f.dpPx(d)), style = stroke)
            // 롱프레스 차오름 링 (손 중심)
            if (gesture == Gesture.HOLD) {
                // A faint full circle acts as the track for the arc; it is centred 8 dp above the
                // hand point.
                drawCircle(theme.text.copy(alpha = 0.25f), 34f.dpPx(d), Offset(hx, hy - 8f.dpPx(d)))
                // The arc starts at twelve o'clock and sweeps `360*scale` degrees. Its 68 dp
                // bounds match the 34 dp circle on the same centre, so the arc fills during `ph` 0
                // to 0.15, stays full, and empties over the last 0.2 of the cycle.
                drawArc(theme.text, -90f, 360f * scale, useCenter = false,
                    topLeft = Offset(hx - 34f.dpPx(d), hy - 8f.dpPx(d) - 34f.dpPx(d)), size = Size(68f.dpPx(d), 68f.dpPx(d)),
                    style = Stroke(width = 4f.dpPx(d)))
            }
            // 스와이프 경로 (점선)
            if (gesture == Gesture.SWIPE_H || gesture == Gesture.SWIPE_V) {
                // The endpoints cover the hand's full ±amp travel and are raised 8 dp, like the
                // ring.
                val p0 = if (gesture == Gesture.SWIPE_H) Offset(anchor.x - amp, anchor.y - 8f.dpPx(d)) else Offset(anchor.x, anchor.y - 8f.dpPx(d) - amp)
                val p1 = if (gesture == Gesture.SWIPE_H) Offset(anchor.x + amp, anchor.y - 8f.dpPx(d)) else Offset(anchor.x, anchor.y - 8f.dpPx(d) + amp)
                drawLine(theme.text.copy(alpha = 0.35f), p0, p1, 3f.dpPx(d), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f.dpPx(d), 6f.dpPx(d)), 0f))
            }
        }

        // 좌우/상하 스와이프 화살표를 텍스트 글리프로 (앵커 기준 배치)
        val holeGlyph = if (gesture == Gesture.SWIPE_H) "←   →" else if (gesture == Gesture.SWIPE_V) "↑\n↓" else ""
        if (holeGlyph.isNotEmpty()) {
            // Horizontal arrows sit 80 dp above the anchor, and vertical arrows sit 70 dp to its
            // right.
            val gx = if (gesture == Gesture.SWIPE_H) anchor.x else anchor.x + d.run { 70.dp.toPx() }
            val gy = if (gesture == Gesture.SWIPE_H) anchor.y - d.run { 80.dp.toPx() } else anchor.y - d.run { 8.dp.toPx() }
            // Subtracting 80 dp and 40 dp, half of the 160×80 dp box, centres the glyph on `(gx,
            // gy)`.
            Box(
                Modifier.offset { IntOffset((gx - d.run { 80.dp.toPx() }).roundToInt(), (gy - d.run { 40.dp.toPx() }).roundToInt()) }.size(160.dp, 80.dp),
                contentAlignment = Alignment.Center
            ) { Txt(holeGlyph, 40.sp, theme.text.copy(alpha = 0.9f), FontWeight.Medium) }
        }

        // 손가락 이모지 (앵커에 부착)
        val hs = if (gesture == Gesture.TAP) 0.85f + (1f - scale) * 0.3f else 0.9f + (1f - scale) * 0.2f
        // The box is shifted left by half its 56 dp width and up by 18 dp from the hand point. Its
        // scale `hs` runs from 1.0 down to 0.85 as a tap presses. For hold it goes from 1.1 down
        // to 0.9 as the ring fills, and for swipes it stays fixed at 1.0.
        Box(
            Modifier.offset { IntOffset((hx - d.run { 28.dp.toPx() }).roundToInt(), (hy - d.run { 18.dp.toPx() }).roundToInt()) }
                .size(56.dp).scale(hs),
            contentAlignment = Alignment.Center
        ) { Txt("👆", 44.sp, Color.White) }

        // 언어 버튼 + 건너뛰기 — 우측 상단. 페이지 3·4에선 언어 버튼 숨김.
        Row(Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (page != 3 && page != 4) {
                // A chip is highlighted when `langSetting` equals its code, and tapping it calls
                // `setLanguage`.
                LangChip(theme, "한국어", c.langSetting == "ko") { c.setLanguage("ko") }
                LangChip(theme, "English", c.langSetting == "en") { c.setLanguage("en") }
            }
            // Skip calls `dismissGuide` from any page.
            Box(Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.6f)).clickable { c.dismissGuide() }.padding(horizontal = 14.dp, vertical = 7.dp), contentAlignment = Alignment.TopStart) {
                Txt(s.guideSkip, 13.sp, theme.textDim, FontWeight.Medium)
            }
        }

        // 안내 패널 — 하단 중앙
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp).fillMaxWidth(0.62f)
                .clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.88f)).padding(horizontal = 22.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The header combines the one-based position, the total and the page title; the body
            // text is the second element of the pair.
            Txt("${page + 1} / ${pages.size}  ·  ${pages[page].first}", 18.sp, theme.text, FontWeight.SemiBold, maxLines = 1)
            Txt(pages[page].second, 13.sp, theme.text.copy(alpha = 0.85f))
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // There is one dot per page, and only the current dot is drawn at full
                    // opacity.
                    for (i in pages.indices) Box(Modifier.size(6.dp).clip(CircleShape).background(if (i == page) theme.text else theme.text.copy(alpha = 0.25f)))
                }
                // The weighted spacer pushes the navigation buttons to the right edge.
                Spacer(Modifier.weight(1f))
                // Prev appears only after the first page, so the index never drops below 0.
                if (page > 0) {
                    Box(Modifier.clip(RoundedCornerShape(50)).clickable { page -= 1 }.padding(horizontal = 14.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) { Txt(s.guidePrev, 13.sp, theme.textDim, FontWeight.Medium) }
                    Spacer(Modifier.width(4.dp))
                }
                // On the last page this button calls `dismissGuide` instead of incrementing, which
                // keeps the index at most `pages.size - 1`.
                Box(Modifier.clip(RoundedCornerShape(50)).background(theme.text).clickable { if (isLast) c.dismissGuide() else page += 1 }.padding(horizontal = 24.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    Txt(if (isLast) s.guideStart else s.guideNext, 13.sp, Color.Black, FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun LangChip(theme: SkinTheme, label: String, on: Boolean, onClick: () -> Unit) {
    // A selected chip gets a translucent theme background and full text colour, while unselected
    // chips get a dark background and dim text.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(if (on) theme.text.copy(alpha = 0.3f) else Color.Black.copy(alpha = 0.6f)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) { Txt(label, 12.sp, if (on) theme.text else theme.textDim, FontWeight.Medium) }
}

// dp 값 → px (주어진 Density 기준)
private fun Float.dpPx(d: Density): Float = with(d) { this@dpPx.dp.toPx() }
