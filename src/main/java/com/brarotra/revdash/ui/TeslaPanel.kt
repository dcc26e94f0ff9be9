/*
 * Renders a full-screen overlay for setting up and watching a Tesla link, reading all its values
 * from a DashController and its tesla object and writing changes back only through their update
 * and switch methods. The left column holds the inputs: a VIN field, a key-role choice, four
 * ON/OFF feature toggles, and the connect and pair buttons. The right column shows the connection
 * state, live driving readouts, car status once data arrives, and the first-time setup text.
 * Tapping the backdrop or Close clears c.teslaOpen, while taps inside the panel are consumed.
 * Label, Readout, Choice and Button keep the pill and text styling the same across the panel.
 */
package com.brarotra.revdash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarotra.revdash.DashController
import com.brarotra.revdash.tesla.TeslaState
import com.brarotra.revdash.tirePressure
import kotlin.math.roundToInt

@Composable
fun TeslaPanel(c: DashController, onNeedPermission: () -> Unit) {
    val theme = c.skin.theme; val lang = c.lang
    val tesla = c.tesla
    // The state dot's colour: LIVE uses ok; the scanning, handshake, asleep, pairing and need-VIN
    // states use warn; OFF is dimmed. Any state not listed, such as ERROR, NO_PERMISSION or
    // NOT_PAIRED, falls through to bad.
    val stateColor = when (tesla.state) {
        TeslaState.LIVE -> theme.ok
        TeslaState.SCANNING, TeslaState.HANDSHAKE, TeslaState.ASLEEP,
        TeslaState.PAIRING, TeslaState.NEED_VIN -> theme.warn
        TeslaState.OFF -> theme.textDim
        else -> theme.bad
    }
    // This is built once per composition, and the right column shows it only when it is non-empty.
    // It is tinted bad only in the ERROR state.
    val detailStr = lang.teslaDetail(tesla.detail, tesla.detailCode, tesla.detailExtra)

    // Full-screen scrim + panel
    Box(
        Modifier.fillMaxSize().background(theme.bgBottom.copy(alpha = 0.97f))
            .clickable(remember { MutableInteractionSource() }, null) { c.teslaOpen = false }
            .padding(horizontal = 28.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The empty handler uses a null indication, so inner taps give no ripple and do not reach
        // the outer Box, whose handler would close the panel.
        Row(
            Modifier.fillMaxSize()
                // Swallow taps on empty space so only the backdrop and Close dismiss.
                .clickable(remember { MutableInteractionSource() }, null) { },
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // LEFT column
            Column(
                Modifier.weight(1.1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt(lang.teslaTitle, 20.sp, theme.text, FontWeight.Bold, 1.sp)
                    Spacer(Modifier.weight(1f))
                    Button(theme, lang.close) { c.teslaOpen = false }
                }
                Spacer(Modifier.height(4.dp))
                Txt(lang.teslaIntro, 11.sp, theme.textDim)

                Spacer(Modifier.height(14.dp))
                Label(theme, lang.vinLabel)
                Spacer(Modifier.height(6.dp))
                val vinStyle = TextStyle(color = theme.text, fontSize = 18.sp, fontFamily = Condensed, letterSpacing = 2.sp)
                // The field always shows tesla.vin, not the raw keystrokes, so what updateVin
                // stores is what appears. Its background stays warn-tinted until the length is
                // exactly 17. For example, 16 characters keep the tint and 17 switch it to pill.
                BasicTextField(
                    value = tesla.vin,
                    onValueChange = { tesla.updateVin(it) },
                    singleLine = true,
                    textStyle = vinStyle,
                    cursorBrush = SolidColor(theme.text),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
                    ),
                    decorationBox = { inner ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(if (tesla.vin.length == 17) theme.pill else theme.warn.copy(alpha = 0.1f))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The hint and the text field share one Box. The hint appears only
                            // while the VIN is empty, and because inner() is drawn after it, the
                            // cursor sits on top.
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                if (tesla.vin.isEmpty()) Txt(lang.vinHint, 16.sp, theme.textDim.copy(alpha = 0.5f))
                                inner()
                            }
                            // The counter shows the raw character count, for example "9/17". It
                            // keeps counting past 17 if updateVin allows longer input.
                            Txt("${tesla.vin.length}/17", 11.sp, theme.textDim)
                        }
                    },
                )
                Spacer(Modifier.height(4.dp))
                Txt(lang.vinWhere, 10.sp, theme.textDim)

                Spacer(Modifier.height(14.dp))
                Label(theme, lang.keyRole)
                Spacer(Modifier.height(6.dp))
                // Both choices are derived from the single readOnlyRole flag, so exactly one is
                // ever shown as selected.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Choice(theme, lang.roleReadOnly, tesla.readOnlyRole) { tesla.updateRole(true) }
                    Choice(theme, lang.roleDriver, !tesla.readOnlyRole) { tesla.updateRole(false) }
                }
                Spacer(Modifier.height(4.dp))
                Txt(lang.roleNote, 10.sp, theme.textDim)

                Spacer(Modifier.height(14.dp))
                // Each toggle row marks the button that matches the controller flag. A click
                // always passes a constant, so tapping the already-selected side calls the switch
                // again with the same value.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label(theme, lang.navDisplay)
                    Choice(theme, "ON", c.navDisplay) { c.switchNavDisplay(true) }
                    Choice(theme, "OFF", !c.navDisplay) { c.switchNavDisplay(false) }
                }
                Spacer(Modifier.height(4.dp))
                Txt(lang.navDisplayNote, 10.sp, theme.textDim)

                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label(theme, lang.carStatus)
                    Choice(theme, "ON", c.carStatusOn) { c.switchCarStatus(true) }
                    Choice(theme, "OFF", !c.carStatusOn) { c.switchCarStatus(false) }
                }
                Spacer(Modifier.height(4.dp))
                Txt(lang.carStatusNote, 10.sp, theme.textDim)

                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label(theme, lang.camAlert)
                    Choice(theme, "ON", c.camAlertOn) { c.switchCamAlert(true) }
                    Choice(theme, "OFF", !c.camAlertOn) { c.switchCamAlert(false) }
                }
                Spacer(Modifier.height(4.dp))
                // The note is built from the current camCount, so its text can change with that
                // count.
                Txt(lang.camAlertNote(c.camCount), 10.sp, theme.textDim)

                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label(theme, lang.leadCam)
                    Choice(theme, "ON", c.leadCamOn) { c.switchLeadCam(true) }
                    Choice(theme, "OFF", !c.leadCamOn) { c.switchLeadCam(false) }
                }
                Spacer(Modifier.height(4.dp))
                // Show the live service state once it's on.
                val leadCamHint = lang.leadCamNote + if (c.leadCamOn)
                    " · " + lang.leadCamState(c.leadCam.model.ordinal, c.leadCam.active, c.leadCam.fps) else ""
                // When lead-cam is off, only the static note shows. When it is on, the note gets "
                // · " plus a state string built from the model's ordinal, the active flag and fps,
                // so it updates as those values recompose.
                Txt(leadCamHint, 10.sp, theme.textDim)

                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Without permission, the connect toggle is replaced by a primary button that
                    // only calls onNeedPermission. Otherwise the toggle is primary while disabled,
                    // and each tap flips enabled.
                    if (tesla.state == TeslaState.NO_PERMISSION) {
                        Button(theme, lang.grantPermission, true) { onNeedPermission() }
                    } else {
                        Button(theme, if (tesla.enabled) lang.connectOff else lang.connectOn, !tesla.enabled) {
                            tesla.switchEnabled(!tesla.enabled)
                        }
                    }
                    // Pair is always shown and clickable. It is styled as primary only in
                    // NOT_PAIRED.
                    Button(theme, lang.pairWithCard, tesla.state == TeslaState.NOT_PAIRED) { tesla.pair() }
                }
            }
            // RIGHT column
            Column(
                Modifier.weight(0.9f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(40.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(stateColor)); Spacer(Modifier.width(8.dp))
                    Txt(lang.teslaState(tesla.state), 15.sp, theme.text, FontWeight.SemiBold)
                }
                if (detailStr.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Txt(detailStr, 11.sp, if (tesla.state == TeslaState.ERROR) theme.bad else theme.textDim)
                }

                // Live readout
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                    // Each readout shows "—" unless the state is LIVE. Speed and RTT are rounded,
                    // so 63.6 km/h shows as "64". A null powerKw also shows "—".
                    Readout(theme, "SPEED", if (tesla.state == TeslaState.LIVE) tesla.speedKmh.roundToInt().toString() else "—", "km/h")
                    Readout(theme, "POWER", if (tesla.state == TeslaState.LIVE) (tesla.powerKw?.toString() ?: "—") else "—", "kW")
                    // This replaces the substring "UNKNOWN" anywhere in the enum name, so an
                    // UNKNOWN gear reads "—" while other names pass through unchanged.
                    Readout(theme, "GEAR", if (tesla.state == TeslaState.LIVE) tesla.shift.name.replace("UNKNOWN", "—") else "—", "")
                    Readout(theme, "RATE", if (tesla.state == TeslaState.LIVE) "${tesla.rateHz}" else "—", "Hz")
                    Readout(theme, "RTT", if (tesla.state == TeslaState.LIVE) tesla.rttMs.roundToInt().toString() else "—", "ms")
                }
                // Car-status readouts (battery / range / outside temp / tyre pressure).
                // Only shown once LIVE and there is data.
                val st = tesla.status
                // The block appears when LIVE and either tires or batteryPct is present. Range and
                // outside temperature may still be null and then show "—".
                if (tesla.state == TeslaState.LIVE && (st.tires != null || st.batteryPct != null)) {
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        Readout(theme, lang.batteryLabel.uppercase(), st.batteryPct?.toString() ?: "—", "%")
                        Readout(theme, "RANGE", st.rangeKm?.roundToInt()?.toString() ?: "—", "km")
                        Readout(theme, lang.outsideLabel.uppercase(), st.outsideC?.roundToInt()?.toString() ?: "—", "°C")
                    }
                    st.tires?.let { t ->
                        Spacer(Modifier.height(8.dp))
                        // Each slot in t.bar is formatted by tirePressure, a null slot becomes
                        // "—", and slots are joined with two spaces. For example, a known first
                        // slot and a missing second give "<label>  <first>  —  …".
                        val tireLine = lang.tiresLabel + "  " +
                            t.bar.joinToString("  ") { b -> b?.let { tirePressure(it, lang) } ?: "—" }
                        Txt(tireLine, 11.sp, theme.text)
                    }
                }

                Spacer(Modifier.height(16.dp))
                Label(theme, lang.firstTimeOnly)
                Spacer(Modifier.height(4.dp))
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    // Each localized step is drawn as its own line, in list order, 3dp apart.
                    for (step in lang.steps) Txt(step, 11.sp, theme.text)
                }

                Spacer(Modifier.height(10.dp))
                // The key line takes both keyId and paired, so the lang layer decides how an
                // unpaired key reads.
                Txt(lang.keyIdLine(tesla.keyId, tesla.paired), 10.sp, theme.textDim)
                Txt(lang.keyRemoveNote, 10.sp, theme.textDim)
                Txt(lang.keyLimitNote, 10.sp, theme.textDim)
            }
        }
    }
}

/**
 * A section heading: small, dim, semibold text with 1sp letter spacing, shared with other panels
 * as internal.
 */
@Composable internal fun Label(theme: SkinTheme, s: String) = Txt(s, 11.sp, theme.textDim, FontWeight.SemiBold, 1.sp)

@Composable
private fun Readout(theme: SkinTheme, label: String, value: String, unit: String) {
    Column(horizontalAlignment = Alignment.Start) {
        Txt(label, 9.sp, theme.textDim, letterSpacing = 1.5.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Txt(value, 26.sp, theme.text, FontWeight.Light)
            if (unit.isNotEmpty()) { Spacer(Modifier.width(3.dp)); Txt(unit, 10.sp, theme.textDim, modifier = Modifier.padding(bottom = 4.dp)) }
        }
    }
}

@Composable
internal fun Choice(theme: SkinTheme, label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.height(32.dp).clip(RoundedCornerShape(50))
            .background(if (selected) theme.text.copy(alpha = 0.12f) else theme.pill)
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Txt(label, 12.sp, if (selected) theme.text else theme.textDim, FontWeight.Medium) }
}

@Composable
internal fun Button(theme: SkinTheme, label: String, primary: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.height(36.dp).clip(RoundedCornerShape(50))
            .background(if (primary) theme.text else theme.pill)
            .clickable(onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Txt(label, 12.sp, if (primary) theme.bgBottom else theme.text, FontWeight.SemiBold) }
}
