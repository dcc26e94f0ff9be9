package com.brarotra.revdash.ui

import android.app.Activity
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.brarotra.revdash.AlertLevel
import com.brarotra.revdash.DashController
import com.brarotra.revdash.DashFrame
import com.brarotra.revdash.drive.GpsState
import com.brarotra.revdash.res.ResourcePack
import com.brarotra.revdash.store.Catalog
import com.brarotra.revdash.tesla.RouteInfo
import com.brarotra.revdash.tesla.VehicleStatus
import com.brarotra.revdash.tirePressure
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The app's root: the dash for the current skin, what DashController computes for the screen over
 * it, the dash gestures, and the panels (Tesla, menu, store, guide, splash) on top.
 */
@Composable
fun DashApp(
    c: DashController,
    activity: Activity,
    cameraGranted: Boolean,
    onGpsBadge: () -> Unit,
    onNeedBluetooth: () -> Unit,
    onNeedCamera: () -> Unit,
) {
    // Keyed on c: the loop lives as long as this controller is composed, and restarts with last at
    // 0 if c changes.
    LaunchedEffect(c) {
        var last = 0L
        while (true) withFrameNanos { now ->
            // A frame after a long pause counts as 0.1 s, so the drive does not jump.
            if (last != 0L) c.tick(((now - last) / 1e9f).coerceAtMost(0.1f))
            last = now
        }
    }
    val owner = LocalLifecycleOwner.current
    // Runs again whenever leadCamOn or cameraGranted changes. With the camera on but not granted
    // it asks; once the grant turns cameraGranted true, the effect reruns and binds. What
    // LeadCameraDisposable returns is what gets disposed on the next change or on leaving.
    DisposableEffect(c.leadCamOn, cameraGranted) {
        if (c.leadCamOn) { if (cameraGranted) c.leadCam.bind(owner) else onNeedCamera() }
        LeadCameraDisposable(c)
    }
    val theme = c.skin.theme; val L = c.lang
    // Later children draw over earlier ones, so the panels at the end cover the dash, the flash
    // and the overlays.
    Box(Modifier.fillMaxSize().background(theme.bgBottom)) {
        Dash(c)
        OverSpeedFlash(c)
        Overlays(c, theme, L)
        // A running preview takes precedence: the padlock shows only when a skin or sound is
        // locked and no preview is running.
        if (c.previewing) {
            // Any tap outside the store ends the demo.
            // On the left, where the store leaves the dash in view.
            Box(Modifier.fillMaxSize().clickable { c.stopPreview() }.padding(start = 12.dp), contentAlignment = Alignment.BottomStart) {
                Pill(theme) { Txt(L.demoRunning, 12.sp, theme.text, FontWeight.SemiBold) }
            }
        } else if (c.lockedSkin || c.lockedSound) {
            // Starts the preview, then opens the store at the locked item: the skin if the skin is
            // locked, otherwise the sound.
            Padlock(theme, L.tapLock) {
                c.startPreview()
                c.openStore(if (c.lockedSkin) Catalog.skinItem(c.skin) else Catalog.soundItem(c.profile.id))
            }
        }
        // weight(1f) gives the Tesla panel whatever height the nav mirror row leaves.
        if (c.teslaOpen) Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) { TeslaPanel(c, onNeedBluetooth) }
            NavMirrorRow(c, theme, L)
        }
        if (c.pickerOpen) MenuScreen(c, onGpsBadge)
        if (c.storeOpen) StoreScreen(c, activity)
        if (c.guideOpen) GuideScreen(c)
        if (c.splashOpen) SplashScreen(c)
    }
}

/** The cluster, fed the preview while it runs; a locked skin never shows the live frame. */
@Composable
private fun Dash(c: DashController) {
    // A locked skin without a preview gets an empty DashFrame.
    val frame = when {
        c.previewing -> c.previewFrame
        c.lockedSkin -> DashFrame()
        else -> c.frame
    }
    val L = c.lang; val p = c.profile
    // Keyed on c, so the gesture handler restarts with a new controller.
    val m = Modifier.fillMaxSize().pointerInput(c) { dashGestures(c) }
    when (c.skin) {
        Skin.LUCE -> LuceCluster(frame, p, L, m)
        Skin.CLASSIC -> ClassicCluster(frame, p, L, m)
        Skin.CYBER -> CyberCluster(frame, p, L, statusLine(c), m)
        Skin.SPORT -> SportCluster(frame, p, L, statusLine(c), c.sensitivity, m)
        Skin.EMBER -> EmberCluster(frame, p, L, m)
    }
}

/** Swipe sideways for the skin, up or down for the sound; hold a second to mute. */
private suspend fun androidx.compose.ui.input.pointer.PointerInputScope.dashGestures(c: DashController) {
    // 48 dp in pixels for this screen density; movement must exceed it to count as a swipe.
    val swipe = 48.dp.toPx()
    awaitEachGesture {
        val down = awaitFirstDown()
        var at = down.position
        // withTimeoutOrNull gives null when a second passes with the finger still down. So
        // released is false only for a hold of at least one second; lifting earlier breaks the
        // loop.
        val released = withTimeoutOrNull(1000L) {
            while (true) {
                val change = awaitPointerEvent().changes.first()
                at = change.position
                if (!change.pressed) break
            }
        } != null
        // Measured from the first touch to the last position seen, either at lift or when the
        // timeout hit.
        val dx = at.x - down.position.x; val dy = at.y - down.position.y
        when {
            // Sideways wins ties. Example with swipe = 48 px: dx = -60, dy = 30 gives
            // swipeSkin(1); dx = 10, dy = -80 gives swipeSound(1).
            abs(dx) > swipe && abs(dx) >= abs(dy) -> c.swipeSkin(if (dx < 0) 1 else -1)
            abs(dy) > swipe -> c.swipeSound(if (dy < 0) 1 else -1)
            // A hold mutes only if it never moved past the swipe distance; a short tap without
            // movement does nothing.
            !released -> c.toggleMuteWithToast()
        }
    }
}

/** Sport's and Cyber's status line: the source, as the menu's chips name it, or what it waits for. */
private fun statusLine(c: DashController): String = when {
    c.demoMode -> c.lang.demoDrive
    // Demo mode is checked first, then Tesla mode, which reads TESLA WAIT until the link is live;
    // GPS status shows only when neither applies.
    c.teslaMode -> if (c.tesla.live) c.lang.teslaBadge(c.tesla.state, c.tesla.rateHz) else "TESLA WAIT"
    c.gps.state != GpsState.FIX -> "NO SIGNAL"
    else -> "GPS ±" + c.gps.accuracyM.roundToInt() + "m"
}

@Composable
private fun Overlays(c: DashController, theme: SkinTheme, L: Lang) {
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.align(Alignment.TopCenter).padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.clip(RoundedCornerShape(50)).background(theme.pill).clickable { c.pickerOpen = true }
                .padding(horizontal = 18.dp, vertical = 2.dp)) { Txt("▾", 16.sp, theme.text) }
            // Alerts stack under the menu handle, one per row: the bad colour for BAD, the warn
            // colour for any other level.
            for (a in c.alerts) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(if (a.level == AlertLevel.BAD) theme.bad else theme.warn)
                    .padding(horizontal = 12.dp, vertical = 4.dp)) { Txt(a.text, 12.sp, Color.Black, FontWeight.SemiBold) }
            }
        }
        c.hint?.let { h ->
            Column(Modifier.align(Alignment.Center).clip(RoundedCornerShape(14.dp)).background(Color.Black.copy(alpha = 0.75f))
                .padding(horizontal = 22.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Txt(h.title, 18.sp, theme.text, FontWeight.Bold)
                h.sub?.let { Txt(it, 12.sp, theme.textDim) }
            }
        }
        c.route?.let { RouteCard(it, theme, L, Modifier.align(Alignment.TopStart).padding(12.dp)) }
        c.vehicleStatus?.let { StatusStrip(it, theme, L, Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp)) }
        PackBanner(c, theme, L, Modifier.align(Alignment.BottomStart).padding(12.dp))
    }
}

@Composable
private fun RouteCard(r: RouteInfo, theme: SkinTheme, L: Lang, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.7f)).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Txt(r.destination, 14.sp, theme.text, FontWeight.SemiBold, maxLines = 1)
        r.minutesToArrival?.let { min ->
            val arrive = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(System.currentTimeMillis() + (min * 60_000).toLong()))
            Txt(L.navEta(min) + " · " + L.navArrive(arrive), 11.sp, theme.textDim)
        }
        // Only the parts present are joined with " · "; a traffic delay under one minute is left
        // out, and the line is skipped when nothing is left.
        val more = listOfNotNull(
            r.kmToArrival?.let { String.format(Locale.US, "%.1f km", it) },
            r.trafficDelayMin?.takeIf { it >= 1f }?.let { L.navDelay(it) },
            r.energyAtArrival?.let { L.navEnergy(it) },
        )
        if (more.isNotEmpty()) Txt(more.joinToString(" · "), 11.sp, theme.textDim)
    }
}

/** Tyres, battery and range, charging, what is open, the locks and the temperatures. */
@Composable
private fun StatusStrip(s: VehicleStatus, theme: SkinTheme, L: Lang, modifier: Modifier) {
    // Every entry is null when its data is missing, so only present parts are shown. A tyre
    // without a pressure shows "–". An empty set of openings and zero open windows are dropped.
    val parts = listOfNotNull(
        s.tires?.let { t -> L.tiresLabel + " " + t.bar.joinToString(" ") { b -> b?.let { tirePressure(it, L) } ?: "–" } },
        s.batteryPct?.let { pct -> L.batteryLabel + " $pct%" + (s.rangeKm?.let { " · ${it.roundToInt()} km" } ?: "") + (if (s.charging) " ⚡" else "") },
        s.open?.takeIf { it.isNotEmpty() }?.let { o -> o.joinToString(", ") { L.opening(it) } },
        s.windowsOpen?.takeIf { it > 0 }?.let { L.windowsOpen },
        s.locked?.let { if (it) L.locked else L.unlocked },
        s.insideC?.let { L.insideLabel + " ${it.roundToInt()}°" },
        s.outsideC?.let { L.outsideLabel + " ${it.roundToInt()}°" },
    )
    Row(modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        for (p in parts) Txt(p, 11.sp, theme.textDim, maxLines = 1)
    }
}

@Composable
private fun PackBanner(c: DashController, theme: SkinTheme, L: Lang, modifier: Modifier) {
    // Once Skip is tapped, this stays true for as long as the banner stays composed, so later
    // failures show no banner either.
    var skipped by remember { mutableStateOf(false) }
    when (c.packState) {
        ResourcePack.State.DOWNLOADING -> Column(modifier.width(300.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.8f)).padding(12.dp)) {
            Txt(L.packTitle, 13.sp, theme.text, FontWeight.SemiBold)
            // The fraction is scaled and truncated; for example, 0.437 shows 43.
            Txt(L.packProgress((c.packProgress * 100).toInt()), 11.sp, theme.textDim)
        }
        ResourcePack.State.FAILED -> if (!skipped) Column(modifier.width(300.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.8f)).padding(12.dp)) {
            Txt(L.packFailed, 11.sp, theme.text)
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill(theme, Modifier.clickable { c.syncPacks(force = true) }) { Txt(L.packRetry, 12.sp, theme.text, FontWeight.SemiBold) }
                Pill(theme, Modifier.clickable { skipped = true }) { Txt(L.packSkip, 12.sp, theme.textDim, FontWeight.SemiBold) }
            }
        }
        else -> {}
    }
}

/** A red pulse around the dash while over a camera's limit (read from the frame, so each frame). */
@Composable
private fun OverSpeedFlash(c: DashController) {
    // Reads the live frame, not previewFrame, so the flash follows real driving even while a
    // preview runs.
    if (c.frame.cam?.over != true) return
    val pulse by rememberInfiniteTransition(label = "over")
        .animateFloat(0.25f, 0.8f, infiniteRepeatable(tween(400), RepeatMode.Reverse), label = "flash")
    Box(Modifier.fillMaxSize().alpha(pulse).border(10.dp, Color(0xFFE0201A)))
}

@Composable
private fun Padlock(theme: SkinTheme, label: String, onTap: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Only the card itself takes the tap; the surrounding full-size Box has no click handler.
        Column(Modifier.clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.7f)).clickable(onClick = onTap)
            .padding(horizontal = 24.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Txt("🔒", 40.sp, theme.text)
            Txt(label, 13.sp, theme.text, FontWeight.SemiBold)
        }
    }
}

@Composable
private fun Pill(theme: SkinTheme, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The bottom padding sits outside the clip and background, leaving 6 dp of gap under the pill.
    Box(modifier.padding(bottom = 6.dp).clip(RoundedCornerShape(50)).background(theme.pill)
        .padding(horizontal = 14.dp, vertical = 6.dp)) { content() }
}

/** Phone navigation mirroring, in the Tesla panel's style, under it. */
@Composable
private fun NavMirrorRow(c: DashController, theme: SkinTheme, L: Lang) {
    // Read again each time the activity resumes, as when the user comes back from Settings.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Keyed on the lifecycle state, so navMirrorGranted is read again each time the state changes,
    // for example back to RESUMED.
    val granted = remember(lifecycle) { c.navMirrorGranted }
    Column(Modifier.fillMaxWidth().background(theme.bgBottom.copy(alpha = 0.97f)).padding(horizontal = 28.dp, vertical = 10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Label(theme, L.navMirror)
            Choice(theme, "ON", c.navMirrorOn) { c.switchNavMirror(true) }
            Choice(theme, "OFF", !c.navMirrorOn) { c.switchNavMirror(false) }
            // The grant button shows only while access is missing, and goes once the value is read
            // again after a resume.
            if (!granted) Button(theme, L.navMirrorGrant, true) { c.openNavMirrorSettings() }
        }
        Spacer(Modifier.height(4.dp))
        Txt(L.navMirrorNote, 10.sp, theme.textDim)
    }
}
