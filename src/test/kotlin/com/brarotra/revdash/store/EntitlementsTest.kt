/*
 * Checks Entitlements over a shared-preferences store: v12 is owned with no grant, a sound's own
 * sku unlocks only that sound, pack_classic unlocks v8 and vtwin but not fart, and sync replaces
 * granted skus.
 */
package com.brarotra.revdash.store

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntitlementsTest {

    @Test
    fun soundIsOwnedWhenFreeBoughtOrInABoughtPack() {
        val e = Entitlements(RuntimeEnvironment.getApplication().getSharedPreferences("ent", Context.MODE_PRIVATE))
        assertTrue(e.soundOwned("v12"))
        assertFalse(e.soundOwned("v10"))
        // grant takes sku strings; Catalog.soundSku gives the one for a sound name.
        e.grant(listOf(Catalog.soundSku("v10")))
        assertTrue(e.soundOwned("v10")); assertFalse(e.soundOwned("fpv8"))
        e.grant(listOf("pack_classic"))
        assertTrue(e.soundOwned("v8")); assertFalse(e.soundOwned("fart"))
        // Play's list replaces what is owned: a refunded sku is gone, free stays.
        e.sync(listOf("pack_classic"))
        assertFalse(e.soundOwned("v10")); assertTrue(e.soundOwned("vtwin")); assertTrue(e.soundOwned("v12"))
    }
}
