// Stand-in for Play Billing's ProductDetails and Purchase (see BillingClient.kt). The stand-in
// store sells nothing, so it never makes a Purchase; one is built from its JSON, as Play's own is.
package com.android.billingclient.api

import org.json.JSONObject

class ProductDetails(val productId: String, val productType: String) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)

    /** No offer price: the store shows the catalogue's own prices. */
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? get() = null
}

class Purchase(json: String, val signature: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val o = JSONObject(json)
    val products: List<String> = o.optJSONArray("productIds")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
    val purchaseState: Int = o.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
    val purchaseToken: String = o.optString("purchaseToken")
    val isAcknowledged: Boolean = o.optBoolean("acknowledged")
}
