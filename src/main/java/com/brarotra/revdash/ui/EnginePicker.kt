package com.brarotra.revdash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brarotra.revdash.DashController
import com.brarotra.revdash.audio.Category
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.audio.EngineProfiles
import com.brarotra.revdash.drive.GpsState
import com.brarotra.revdash.store.Catalog
import com.brarotra.revdash.store.StoreItem
import com.brarotra.revdash.tesla.TeslaState

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Draws the full-screen menu overlay. Tapping the dimmed backdrop sets c.pickerOpen to false. The
 * inner Column has an empty click handler, so taps that land inside the content never reach the
 * backdrop. Six rows are spread top to bottom with SpaceBetween: status chips, skin and language,
 * the section header with category filters, the engine cards, the sound controls and the sync
 * info. The card row takes the leftover height through weight(1f).
 */
@Composable
fun MenuScreen(c: DashController, onGpsBadge: () -> Unit) {
    val theme = c.skin.theme; val L = c.lang
    val accent = Color(c.profile.accent)
    // Local filter state, seeded from the current profile's category on first composition only.
    // remember has no key, so switching profiles later does not move the filter. It only filters
    // the cards and never changes c.profile.
    var category by remember { mutableStateOf(c.profile.category) }
    // The null indication gives the backdrop tap no ripple; the remembered interaction source
    // survives recomposition.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(0.94f))
        .clickable(remember { MutableInteractionSource() }, null) { c.pickerOpen = false }.padding(horizontal = 20.dp, vertical = 12.dp)) {
        // inner click handler swallows taps so they don't close the menu
        Column(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) {}, verticalArrangement = Arrangement.SpaceBetween) {
            // TOP
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                val gps = c.gps
                // Order matters: Tesla mode wins and dims the dot whatever the GPS state. Next, no
                // permission and disabled show bad, searching shows warn, and any other state
                // shows ok.
                val gpsColor = when {
                    c.teslaMode -> theme.textDim; gps.state == GpsState.NO_PERMISSION -> theme.bad
                    gps.state == GpsState.DISABLED -> theme.bad; gps.state == GpsState.SEARCHING -> theme.warn; else -> theme.ok }
                val gpsLabel = when {
                    c.teslaMode -> L.gpsByTesla; gps.state == GpsState.NO_PERMISSION -> L.needLocation
                    // Follows the same order as the colour. While searching the label shows the
                    // satellite count, e.g. 4 becomes "GPS 4". Otherwise it shows accuracy rounded
                    // to whole metres, so 3.6 becomes "GPS ±4m".
                    gps.state == GpsState.DISABLED -> L.gpsOff; gps.state == GpsState.SEARCHING -> "GPS " + gps.satellites
                    else -> "GPS ±" + gps.accuracyM.roundToInt() + "m" }
                // The GPS chip is never drawn as on; its tap is handed to the caller through
                // onGpsBadge.
                Chip(theme, gpsLabel, on = false, accent = accent, dot = gpsColor) { onGpsBadge() }
                val tesla = c.tesla
                // LIVE is ok, OFF is dim, and the connection and setup states are warn. Any state
                // not listed falls to bad.
                val teslaDot = when (tesla.state) { TeslaState.LIVE -> theme.ok; TeslaState.OFF -> theme.textDim
                    TeslaState.SCANNING, TeslaState.HANDSHAKE, TeslaState.ASLEEP, TeslaState.PAIRING, TeslaState.NEED_VIN -> theme.warn
                    else -> theme.bad }
                // The highlight follows tesla.live, not the state shown by the dot. The tap closes
                // the picker first, then opens the Tesla panel.
                Chip(theme, L.teslaBadge(tesla.state, tesla.rateHz), on = tesla.live, accent = accent, dot = teslaDot) { c.pickerOpen = false; c.teslaOpen = true }
                Chip(theme, "DEMO", on = c.demoMode, accent = accent) { c.toggleDemo() }
                Chip(theme, if (c.muted) L.soundOff else L.soundOn, on = !c.muted, accent = accent) { c.toggleMute() }
                Chip(theme, L.immersive, on = c.immersive, accent = accent) { c.switchImmersive(!c.immersive) }
                RevChip(c, theme, accent)
                // The weighted spacer pushes the Close chip to the right end of the row.
                Spacer(Modifier.weight(1f))
                Chip(theme, L.close, on = false, accent = accent) { c.pickerOpen = false }
            }
            // THEME
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(L.skin, 11.sp, theme.textDim, letterSpacing = 1.sp)
                // Every skin is listed; a skin that is not owned gets a padlock prefix. The tap
                // still goes to selectSkin whether or not the skin is owned.
                Skin.entries.forEach { sk ->
                    val locked = !c.ent.skinOwned(sk)
                    Chip(theme, (if (locked) "🔒 " else "") + L.skinName(sk), on = c.skin == sk, accent = accent) { c.selectSkin(sk) }
                }
                Spacer(Modifier.weight(1f))
                Txt(L.languageLabel, 11.sp, theme.textDim, letterSpacing = 1.sp)
                // Each chip matches langSetting against one literal code. Only a setting of "ko",
                // "en" or "auto" lights a chip.
                Chip(theme, "한국어", on = c.langSetting == "ko", accent = accent) { c.setLanguage("ko") }
                Chip(theme, "English", on = c.langSetting == "en", accent = accent) { c.setLanguage("en") }
                Chip(theme, "Auto", on = c.langSetting == "auto", accent = accent) { c.setLanguage("auto") }
            }
            // SECTION HEADER
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Txt(L.pickSound, 18.sp, theme.text, weight = FontWeight.SemiBold)
                    Txt(L.pickSoundSub, 10.sp, theme.textDim)
                }
                Spacer(Modifier.width(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Category.entries.forEach { cat ->
                        val n = EngineProfiles.all.count { it.category == cat }
                        Chip(theme, L.category(cat) + " " + n, on = category == cat, accent = accent) { category = cat }
                    }
                }
            }
            // CARDS
            LazyRow(Modifier.fillMaxWidth().weight(1f).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(horizontal = 2.dp)) {
                // Filtered by the local category; an empty category leaves the row blank.
                val list = EngineProfiles.all.filter { it.category == category }
                // Keyed by profile id, so each card's composition follows its profile if the list
                // changes.
                items(list, key = { it.id }) { p ->
                    val locked = !c.ent.soundOwned(p.id)
                    val soundItem = Catalog.soundItem(p.id)
                    // Null when the profile has no catalog sound item.
                    val price = soundItem?.let { priceOf(c, it) }
                    EngineCard(theme, L, p, selected = !locked && c.profile.id == p.id, locked = locked,
                        price = if (locked) price else null) { c.openEngine(p) }
                }
            }
            // SENSE
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column { Txt(L.accelResponse, 10.sp, theme.textDim, letterSpacing = 1.sp)
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.clip(RoundedCornerShape(10.dp)).background(theme.pill)) {
                        // Each label's index is the stored sensitivity value. The segment whose
                        // index equals c.sensitivity gets the accent tint; tapping stores that
                        // index.
                        L.sensitivity.forEachIndexed { i, name ->
                            val s = c.sensitivity == i
                            Box(Modifier.clip(RoundedCornerShape(10.dp))
                                .background(if (s) accent.copy(alpha = 0.25f) else Color.Transparent)
                                .clickable { c.updateSensitivity(i) }.padding(horizontal = 14.dp, vertical = 8.dp)) {
                                Txt(name, 12.sp, if (s) theme.text else theme.textDim, weight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
                Column(Modifier.weight(1f)) {
                    // Uses the Slider's default 0..1 range. The label shows a truncated
                    // percentage, e.g. 0.757 shows 75.
                    Txt(L.engineVolume((c.volume * 100).toInt()), 10.sp, theme.textDim, letterSpacing = 1.sp)
                    Slider(c.volume, { c.updateVolume(it) }, colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = theme.pillLine))
                }
                // The sub-bass and stereo-width sliders exist only in immersive mode. Their
                // weights of 0.7 share the row with the volume column's weight of 1.
                if (c.immersive) {
                    Column(Modifier.weight(0.7f)) {
                        Txt(L.subBass((c.subBass * 100).toInt()), 10.sp, theme.textDim, letterSpacing = 1.sp)
                        Slider(c.subBass, { c.updateSubBass(it) }, colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = theme.pillLine))
                    }
                    Column(Modifier.weight(0.7f)) {
                        Txt(L.stereoWidth((c.stereoWidth * 100).toInt()), 10.sp, theme.textDim, letterSpacing = 1.sp)
                        Slider(c.stereoWidth, { c.updateStereoWidth(it) }, colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = theme.pillLine))
                    }
                }
            }
            // SOUND SYNC
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The label shows the value times 1000, truncated toward zero. Over the
                    // slider's -0.2..0.6 range that spans -200 to 600; e.g. 0.125 shows 125.
                    Txt(L.leadAdj((c.leadAdj * 1000).toInt()), 10.sp, theme.textDim, letterSpacing = 1.sp)
                    Slider(c.leadAdj, { c.updateLeadAdj(it) }, valueRange = -0.2f..0.6f,
                        colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = theme.pillLine))
                }
                Column(Modifier.weight(1.4f)) {
                    // Read-only text built from output latency, Bluetooth output and the IMU
                    // state.
                    Txt(L.latencyInfo(c.outLatencyMs, c.btOutput, c.imuState), 10.sp, theme.textDim)
                }
            }
        }
    }
}

/**
 * A billing price wins, else the tier's KRW amount with US grouping, e.g. 3300 shows as ₩3,300.
 */
internal fun priceOf(c: DashController, item: StoreItem): String =
    c.billing.prices[item.sku] ?: "₩" + NumberFormat.getIntegerInstance(Locale.US).format(item.tier.krw)

/**
 * A pill-shaped toggle-style button. When on, the background is the accent at 22% alpha and the
 * text is full-colour; otherwise it uses the theme pill and dim text. An optional status dot goes
 * before the label, and the label is held to one line.
 */
@Composable
private fun Chip(theme: SkinTheme, label: String, on: Boolean, accent: Color, dot: Color? = null, onClick: () -> Unit) {
    Row(Modifier.clip(RoundedCornerShape(50)).background(if (on) accent.copy(alpha = 0.22f) else theme.pill).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (dot != null) { Box(Modifier.size(6.dp).clip(CircleShape).background(dot)); Spacer(Modifier.width(7.dp)) }
        Txt(label, 12.sp, if (on) theme.text else theme.textDim, weight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun RevChip(c: DashController, theme: SkinTheme, accent: Color) {
    // Local press state drives the highlight and text colour, kept apart from c.revButton, which
    // the controller reads.
    var pressed by remember { mutableStateOf(false) }
    // The chip is fully opaque only when the frame reports the car stopped; otherwise it fades to
    // 40%. pointerInput is keyed on this value, so the gesture detector restarts when it flips.
    val stopped = c.frame.stopped
    Box(Modifier.alpha(if (stopped) 1f else 0.4f).clip(RoundedCornerShape(50))
        .background(if (pressed) accent.copy(alpha = 0.35f) else theme.pill)
        .pointerInput(stopped) {
            // A press while moving returns at once and sets no flag, so revving works only while
            // stopped.
            detectTapGestures(onPress = {
                if (!stopped) return@detectTapGestures
                pressed = true
                c.revButton = true
                // Released, cancelled, or the key changing mid-press (the car moving off): both flags
                // are cleared after a press.
                try { tryAwaitRelease() } finally {
                    pressed = false
                    c.revButton = false
                }
            })
        }.padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        val L = c.lang
        // Shows the hold hint when stopped, else a notice prefixed "REV · ". While pressed the
        // text switches from the accent to the theme text colour.
        Txt(if (stopped) L.holdRev else "REV · " + L.revStopped, 12.sp, if (pressed) theme.text else accent, weight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Draws one fixed-width card, 176dp wide and the full row height. It is tinted with the profile's
 * own accent, not the menu's, when selected. The whole card is one click target.
 */
@Composable
private fun EngineCard(theme: SkinTheme, L: Lang, p: EngineProfile, selected: Boolean, locked: Boolean = false, price: String? = null, onClick: () -> Unit) {
    val accent = Color(p.accent)
    Column(Modifier.width(176.dp).fillMaxHeight().clip(RoundedCornerShape(16.dp))
        .background(if (selected) accent.copy(alpha = 0.18f) else theme.pill)
        .clickable(onClick = onClick).padding(14.dp)) {
        // A short accent bar marks the profile's colour at the top of the card.
        Box(Modifier.width(28.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(accent))
        Spacer(Modifier.height(10.dp))
        Txt(L.name(p), 17.sp, theme.text, weight = FontWeight.Bold)
        Txt(L.spec(p), 11.sp, accent, weight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Txt(L.blurb(p), 11.sp, theme.textDim)
        // The weighted spacer pins the engine info, in-use mark and lock line to the bottom of the
        // card.
        Spacer(Modifier.weight(1f))
        Txt(L.engineInfo(p), 10.sp, theme.textDim)
        // The caller never passes selected and locked both true, so at most one of these two
        // bottom lines shows.
        if (selected) Txt(L.inUse, 10.sp, accent, weight = FontWeight.Bold)
        // A null price leaves just the lock mark and the tap hint.
        if (locked) Txt("🔒 ${price ?: ""} · ${L.lockedTapToOpen}", 10.sp, theme.warn, weight = FontWeight.Bold, maxLines = 1)
    }
}
