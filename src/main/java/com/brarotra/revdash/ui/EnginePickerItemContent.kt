package com.brarotra.revdash.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brarotra.revdash.DashController
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.store.Catalog

import java.text.NumberFormat
import java.util.Locale

private class EnginePickerItemContent(
    private val items: List<Any>,
    private val theme: SkinTheme,
    private val lang: Lang,
    private val controller: DashController,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless every item in the list is an EngineProfile.
        val p = items[index] as EngineProfile
        val sel = p.id == controller.profile.id
        val locked = !controller.ent.soundOwned(p.id)
        val soundItem = Catalog.soundItem(p.id)
        // Null when the profile has no catalog sound item. Otherwise a billing price wins, else
        // the tier's KRW amount with US grouping, e.g. 3300 shows as ₩3,300.
        val price = soundItem?.let {
            controller.billing.prices[it.sku]
                ?: "₩" + NumberFormat.getIntegerInstance(Locale.US).format(it.tier.krw)
        }
        EngineCard(theme, lang, p, sel, locked, price) { controller.selectProfile(p) }
    }
}
