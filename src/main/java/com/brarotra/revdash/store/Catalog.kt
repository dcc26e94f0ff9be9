package com.brarotra.revdash.store

import com.brarotra.revdash.audio.Category
import com.brarotra.revdash.audio.EngineProfiles
import com.brarotra.revdash.ui.Skin

/**
 * Il catalogo prodotti. La base è GRATIS (V12, EV, Gatto, Luce). Il resto si compra
 * singolarmente oppure con i pacchetti.
 *
 * Fasce di prezzo:
 *  - Suono singolo:                                 T3900
 *  - Suono Supercar / EV / Spazio, skin singola:    T4900
 *  - Pacchetto EV&Spazio / Classici / Fun:          T5900
 *  - Pacchetto Supercar / Pacchetto Skin:           T7900
 */
object Catalog {

    // Free: V12, EV, Gatto e la skin Luce.
    val freeSounds = setOf("v12", "ev", "cat")
    /**
     * Catalog-level free items. Entitlements treats these as owned with no SKU, and they are
     * filtered out of every sellable item and pack.
     */
    val freeSkins = setOf(Skin.LUCE)

    /**
     * Only paid sounds of the category are returned, so a pack never lists a free sound.
     */
    private fun ids(c: Category) =
        EngineProfiles.all.filter { it.category == c && it.id !in freeSounds }.map { it.id }

    val sounds: List<StoreItem.Sound> = EngineProfiles.all
        .filter { it.id !in freeSounds }
        .map {
            // The tier is chosen by category alone. For example, any paid SUPERCAR sound costs
            // T4900, and any CLASSIC sound costs T3900.
            val tier = when (it.category) {
                Category.SUPERCAR, Category.EV, Category.SPACE -> Tier.T4900
                else -> Tier.T3900
            }
            StoreItem.Sound("sound_${it.id}", tier, it)
        }

    val skins: List<StoreItem.SkinItem> = Skin.values()
        .filter { it !in freeSkins }
        .map { StoreItem.SkinItem(skinSku(it), Tier.T4900, it) }

    // Pacchetti: contenuti = tutti i suoni a pagamento di quella categoria.
    val packs: List<StoreItem.Pack> = listOf(
        StoreItem.Pack("pack_supercar", Tier.T7900, ids(Category.SUPERCAR), emptyList()),
        StoreItem.Pack("pack_ev_space", Tier.T5900, ids(Category.EV) + ids(Category.SPACE), emptyList()),
        StoreItem.Pack("pack_classic", Tier.T5900, ids(Category.CLASSIC), emptyList()),
        StoreItem.Pack("pack_fun", Tier.T5900, ids(Category.FUN), emptyList()),
        StoreItem.Pack("pack_skins", Tier.T7900, emptyList(), Skin.values().filter { it !in freeSkins }),
    )

    /**
     * Object properties initialise top to bottom. This line must stay below sounds, skins and
     * packs, or it would read them before they are set.
     */
    val all: List<StoreItem> = sounds + skins + packs
    /**
     * Every sellable SKU is here. PlayBilling queries exactly this list.
     */
    val allSkus: List<String> = all.map { it.sku }

    // SKU canonici di suoni e skin.
    fun soundSku(id: String) = "sound_$id"
    fun skinSku(s: Skin) = "skin_${s.id}"

    /**
     * Returns null for a SKU that is not in the catalog.
     */
    fun byId(sku: String) = all.firstOrNull { it.sku == sku }
    fun soundItem(id: String) = sounds.firstOrNull { it.profile.id == id }
    fun skinItem(s: Skin) = skins.firstOrNull { it.skin == s }
    /**
     * Pack sound lists come from disjoint categories, so at most one pack matches. Free sounds
     * match none.
     */
    fun packFor(soundId: String) = packs.firstOrNull { soundId in it.sounds }
    fun packFor(s: Skin) = packs.firstOrNull { s in it.skins }
}
