/*
 * Draws the store as a panel over the right 58 % of the screen. It lists the current tab's paid
 * catalogue items as cards, then plain rows for that tab's free items. StoreScreen keeps the tab
 * and the selected card, both reseeded from c.storeItem, and turns the billing message into an
 * optional status line. StoreCard shows whether an item is owned or offers a buy button; when the
 * card is selected it adds the item's copy and either a pack's members or a PreviewRow. PreviewRow
 * switches the controller's profile or skin to the item before starting the demo preview. Buying,
 * restoring, closing and clearing messages all go through DashController and its billing object.
 */
package com.brarotra.revdash.ui

import android.app.Activity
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarotra.revdash.DashController
import com.brarotra.revdash.audio.EngineProfiles
import com.brarotra.revdash.store.Catalog
import com.brarotra.revdash.store.StoreCopy
import com.brarotra.revdash.store.StoreItem
import kotlinx.coroutines.delay

/**
 * The store: a panel on the right of the screen, so the dash stays in view on the left while a
 * preview runs. Tabs over the catalogue, opening on the item the store was opened on.
 */
@Composable
fun StoreScreen(c: DashController, activity: Activity) {
    val theme = c.skin.theme; val L = c.lang
    // Tab order matters: index 0 is sounds, 1 skins, 2 packs, and the free list below picks its
    // rows by these indices.
    val tabs = listOf(L.tabSounds to Catalog.sounds, L.tabSkins to Catalog.skins, L.tabPacks to Catalog.packs)
    // Seeded again whenever the store is opened on another item.
    var tab by remember(c.storeItem) { mutableStateOf(tabs.indexOfFirst { c.storeItem in it.second }.coerceAtLeast(0)) }
    // The card of the item the store was opened on starts out expanded; with no such item, no card
    // is expanded until one is tapped.
    var selected by remember(c.storeItem) { mutableStateOf(c.storeItem) }
    val message = c.billing.message
    // The pending check comes first, so "pending" shows the pending line even while billing is not
    // ready. Any other message, such as "billing:5", shows the offline line, as does a client that
    // is not ready. Other messages, or none, show no status.
    val status = when {
        message == "pending" -> L.storePending
        !c.billing.ready || message == "store-unavailable" || message?.startsWith("billing:") == true -> L.storeOffline
        else -> null
    }
    // A billing message stays a few seconds; a tap on it clears it sooner.
    LaunchedEffect(message) { if (message != null) { delay(4000); c.billing.clearMessage() } }
    // CenterEnd pins the panel to the right edge and leaves the left 42 % of the dash uncovered.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.fillMaxWidth(0.58f).fillMaxHeight().background(theme.bgBottom.copy(alpha = 0.97f))
                // Swallow taps, so the dash under the panel never gets them.
                .clickable(remember { MutableInteractionSource() }, null) { }
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Txt(L.store, 20.sp, theme.text, FontWeight.Bold, 1.sp)
                    Txt(L.storeSub, 10.sp, theme.textDim)
                }
                Button(theme, L.restore) { c.billing.restore() }
                Button(theme, L.close) { c.storeOpen = false }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching tabs leaves selected unchanged, so returning to a tab keeps the same
                // card expanded.
                tabs.forEachIndexed { i, (label, _) -> Choice(theme, label, tab == i) { tab = i } }
            }
            status?.let {
                Spacer(Modifier.height(8.dp))
                // Clearing the message hides a status that came from the message, but the offline
                // line stays for as long as billing is not ready.
                Txt(it, 11.sp, theme.warn, FontWeight.SemiBold, modifier = Modifier.clickable { c.billing.clearMessage() })
            }
            Spacer(Modifier.height(10.dp))
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The item the store was opened on comes first; the sort keeps the others in order.
                for (item in tabs[tab].second.sortedByDescending { it == c.storeItem }) {
                    // Only one card is expanded at a time, because selection is a single value
                    // compared by equality with each item.
                    StoreCard(c, activity, item, item == selected) { selected = item }
                }
                // The catalogue sells only paid items; the free ones are listed after them.
                val free = when (tab) {
                    // Free items are shown only by name, with no buy button or preview; the packs
                    // tab lists none.
                    0 -> Catalog.freeSounds.map { L.name(EngineProfiles.byId(it)) }
                    1 -> Catalog.freeSkins.map { L.skinName(it) }
                    else -> emptyList()
                }
                for (name in free) Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(theme.pill).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Txt(name, 16.sp, theme.text, FontWeight.Bold, modifier = Modifier.weight(1f))
                    Txt(L.free, 12.sp, theme.ok, FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(8.dp))
            Txt(L.inStoreNote, 10.sp, theme.textDim)
        }
    }
}

/** One item: its name and state, and when selected its copy and preview controls. */
@Composable
private fun StoreCard(c: DashController, activity: Activity, item: StoreItem, selected: Boolean, onSelect: () -> Unit) {
    // ko is true only for Korean, and it selects Korean copy from StoreCopy; every other language
    // gets the non-Korean copy.
    val theme = c.skin.theme; val L = c.lang; val ko = L.language == Language.KO
    // The when covers all three item kinds, so it gives the card's title and copy without an else
    // branch.
    val (name, copy) = when (item) {
        is StoreItem.Sound -> L.name(item.profile) to StoreCopy.sound(item.profile.id, ko)
        is StoreItem.SkinItem -> L.skinName(item.skin) to StoreCopy.skin(item.skin, ko)
        is StoreItem.Pack -> StoreCopy.packName(item.sku, ko) to StoreCopy.pack(item.sku, ko)
    }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(theme.pill).clickable(onClick = onSelect).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(name, 16.sp, theme.text, FontWeight.Bold, modifier = Modifier.weight(1f))
            // Once the item is owned, the buy button gives way to the owned label; the price text
            // comes from priceOf.
            if (c.ent.itemOwned(item)) Txt(L.owned, 12.sp, theme.ok, FontWeight.SemiBold)
            else Button(theme, L.buy(priceOf(c, item)), primary = true) { c.buy(activity, item.sku) }
        }
        if (selected) {
            // The tagline and its spacer are skipped when the tagline is empty; body paragraphs
            // and bullets appear only when they are present.
            if (copy.tagline.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Txt(copy.tagline, 13.sp, theme.text, FontWeight.SemiBold) }
            for (p in copy.body) { Spacer(Modifier.height(4.dp)); Txt(p, 11.sp, theme.textDim) }
            for (b in copy.bullets) Txt("· $b", 11.sp, theme.text)
            // Packs list what they include instead of offering a preview.
            if (item is StoreItem.Pack) {
                Spacer(Modifier.height(6.dp))
                Label(theme, L.included)
                // Sounds come first and then skins, each turned into a localized name through the
                // language object.
                val members = item.sounds.map { L.name(EngineProfiles.byId(it)) } + item.skins.map { L.skinName(it) }
                Txt(members.joinToString(" · "), 11.sp, theme.text)
            } else PreviewRow(c, item)
        }
    }
}

/** A sound or a skin is previewed on the dash by a demo drive; a pack has no one thing to show. */
@Composable
private fun PreviewRow(c: DashController, item: StoreItem) {
    val theme = c.skin.theme; val L = c.lang
    // && binds tighter than ||, so this is true only while a preview runs and the controller's
    // current profile or skin is this item. Another item's card still shows Preview during someone
    // else's preview.
    val running = c.previewing &&
        (item is StoreItem.Sound && c.profile.id == item.profile.id || item is StoreItem.SkinItem && c.skin == item.skin)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (running) {
            Button(theme, L.previewStop) { c.stopPreview() }
            Txt(if (item is StoreItem.Sound) L.previewing else L.previewingSkin, 11.sp, theme.textDim)
        } else Button(theme, L.preview) {
            // The item is selected before startPreview so the preview plays it. This changes the
            // controller's current profile or skin.
            if (item is StoreItem.Sound) c.selectProfile(item.profile) else if (item is StoreItem.SkinItem) c.selectSkin(item.skin)
            c.startPreview()
        }
    }
}
