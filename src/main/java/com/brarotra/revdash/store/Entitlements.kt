package com.brarotra.revdash.store

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brarotra.revdash.ui.Skin

/**
 * Ciò che l'utente possiede davvero. Persistito, indipendente dalla rete. La sorgente
 * (Play o sblocco totale) scrive soltanto qui.
 */
class Entitlements(private val prefs: SharedPreferences) {

    /**
     * getStringSet may return null, so an empty set is the fallback.
     */
    var owned: Set<String> by mutableStateOf(prefs.getStringSet(KEY_OWNED, emptySet()) ?: emptySet())
        private set

    var unlockAll: Boolean by mutableStateOf(prefs.getBoolean(KEY_UNLOCK_ALL, false))
        private set

    /** Registra nuovi SKU come posseduti (es. dopo un acquisto Play). Idempotente. */
    fun grant(skus: Collection<String>) {
        if (skus.isEmpty()) return
        // A new set is assigned rather than mutating the old one, so the Compose state sees the
        // change. Duplicates collapse in the set.
        owned = owned + skus
        prefs.edit().putStringSet(KEY_OWNED, owned).apply()
    }

    /** Riconcilia l'insieme posseduto da Play (autorità e refund). Rimpiazza, non unisce. */
    fun sync(active: Collection<String>) {
        val next = active.toSet()
        // Skips the preference write and recomposition when Play reports the same set.
        if (next == owned) return
        // Replaces the set, so a SKU missing from the active list stops being owned.
        owned = next
        prefs.edit().putStringSet(KEY_OWNED, owned).apply()
    }

    /** Attiva o disattiva lo sblocco di tutti i contenuti. */
    fun switchUnlockAll(on: Boolean) {
        // State changes first. apply() persists asynchronously.
        unlockAll = on
        prefs.edit().putBoolean(KEY_UNLOCK_ALL, on).apply()
    }

    /**
     * When unlockAll is on, every SKU counts as owned, whatever is in owned.
     */
    fun has(sku: String): Boolean = unlockAll || sku in owned

    /**
     * A sound is owned if it is free, bought on its own, or covered by its pack's SKU.
     */
    fun soundOwned(id: String): Boolean =
        id in Catalog.freeSounds || has(Catalog.soundSku(id)) || Catalog.packFor(id)?.let { has(it.sku) } == true

    fun skinOwned(s: Skin): Boolean =
        s in Catalog.freeSkins || has(Catalog.skinSku(s)) || Catalog.packFor(s)?.let { has(it.sku) } == true

    /** Un pacchetto è “posseduto” se il suo SKU pacchetto è presente, oppure se ogni suo membro lo è. */
    fun itemOwned(item: StoreItem): Boolean = when (item) {
        is StoreItem.Sound -> soundOwned(item.profile.id)
        is StoreItem.SkinItem -> skinOwned(item.skin)
        is StoreItem.Pack -> has(item.sku) || (item.sounds.all { soundOwned(it) } && item.skins.all { skinOwned(it) })
    }

    companion object {
        /**
         * Renaming these keys drops what is already persisted.
         */
        private const val KEY_OWNED = "owned"
        private const val KEY_UNLOCK_ALL = "unlockAll"
    }
}
