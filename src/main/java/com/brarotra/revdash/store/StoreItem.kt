/*
 * Purchasable store entries as a closed set of variants, each with a sku and a price tier.
 */
package com.brarotra.revdash.store

import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.ui.Skin

sealed class StoreItem(val sku: String, val tier: Tier) {
    class Sound(sku: String, tier: Tier, val profile: EngineProfile) : StoreItem(sku, tier)
    class SkinItem(sku: String, tier: Tier, val skin: Skin) : StoreItem(sku, tier)
    /**
     * A bundle: sounds holds plain strings, while skins holds Skin values.
     */
    class Pack(sku: String, tier: Tier, val sounds: List<String>, val skins: List<Skin>) : StoreItem(sku, tier)
}
