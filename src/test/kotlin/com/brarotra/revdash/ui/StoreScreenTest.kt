package com.brarotra.revdash.ui

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.brarotra.revdash.DashController
import com.brarotra.revdash.store.Catalog
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreScreenTest {
    @get:Rule val ui = createComposeRule()

    @Test
    fun buyOnTheUnpaidStandInGrantsNothingWhileAPurchaseUnlocks() {
        val c = DashController(RuntimeEnvironment.getApplication())
        c.dismissGuide()
        c.startFromSplash()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val item = Catalog.sounds.first()
        val L = c.lang
        // Compose time now moves only by advanceTimeBy calls below.
        ui.mainClock.autoAdvance = false
        ui.setContent { DashApp(c, activity, false, {}, {}, {}) }
        // Opens the store on this item's engine profile.
        c.openEngine(item.profile)
        ui.mainClock.advanceTimeBy(100)
        // Billing has not connected yet.
        ui.onNodeWithText(L.storeOffline).assertExists()
        // Runs the queued billing connection on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        ui.mainClock.advanceTimeBy(100)
        ui.onNodeWithText(L.storeOffline).assertDoesNotExist()
        // The item the store was opened on comes first.
        ui.onAllNodesWithText(L.buy(priceOf(c, item))).onFirst().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ui.mainClock.advanceTimeBy(100)
        assertFalse(c.ent.itemOwned(item))
        ui.onAllNodesWithText(L.owned).assertCountEquals(0)
        // Test code stands in for a completed purchase.
        c.billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(
            Purchase("""{"productIds":["${item.sku}"],"purchaseState":1,"purchaseToken":"t"}""", "")))
        // The update carries purchaseState 1, which Play Billing reads as purchased, for the
        // item's sku.
        ui.mainClock.advanceTimeBy(100)
        ui.onAllNodesWithText(L.owned).assertCountEquals(1)
    }
}
