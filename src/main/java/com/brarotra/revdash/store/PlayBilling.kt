/*
 * Connects to Google Play Billing, loads product details and prices for every catalog SKU, and
 * keeps Entitlements matched to what Play reports. A successful connect runs queryProducts and
 * restore. buy needs both ready and a ProductDetails cached by queryProducts. A purchase reaches
 * Entitlements through onPurchasesUpdated, which grants SKUs, or through restore, which replaces
 * the owned set. Both paths acknowledge purchased items. Query callbacks post onto the main-looper
 * handler before touching details, prices or Entitlements.
 */
package com.brarotra.revdash.store

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

private const val TAG = "RevDashBilling"

/**
 * Fornitore Google Play Billing. Tutti i prodotti sono acquisti in-app (“inapp”) non
 * consumabili. Gli acquisti vengono confermati (acknowledge) e ripristinati a ogni
 * connessione riuscita.
 */
class PlayBilling(context: Context, private val ent: Entitlements) : PurchasesUpdatedListener {

    /**
     * Used both to move query results onto the main thread and to schedule reconnection attempts.
     */
    private val h = Handler(Looper.getMainLooper())
    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
        )
        .build()

    /**
     * ready gates restore and buy. message carries a short status such as "billing:<code>",
     * "pending" or "store-unavailable" until clearMessage or a successful setup.
     */
    var ready by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set

    /**
     * Filled only by queryProducts. prices lacks any SKU that Play did not return or that has no
     * one-time offer.
     */
    private val details = HashMap<String, ProductDetails>()
    val prices = mutableStateMapOf<String, String>()

    /** Apre la connessione + riconcilia. Riprova fino a 5 volte con attesa crescente. */
    fun connect() {
        // The early return lets restore and buy call connect freely.
        if (ready) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Resetting retries here gives a later disconnect a fresh run of five
                    // attempts.
                    ready = true; retries = 0; message = null
                    queryProducts(); restore()
                } else { ready = false; message = "billing:${r.responseCode}"; scheduleRetry() }
            }
            // Clearing ready makes buy and restore reconnect instead of using a dropped client.
            override fun onBillingServiceDisconnected() { ready = false; scheduleRetry() }
        })
    }

    private var retries = 0
    private fun scheduleRetry() {
        // The delay grows linearly: 3 s, 6 s, 9 s, 12 s, 15 s. After five failures nothing more is
        // scheduled, though a direct connect call still tries once.
        if (retries >= 5) return
        retries++
        h.postDelayed({ connect() }, 3000L * retries)
    }

    private fun queryProducts() {
        // Each catalog SKU is queried as an INAPP product id, so Play's product ids must equal
        // Catalog's sku strings.
        val ps = Catalog.allSkus.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
        }
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(ps).build(),
        ) { r, pds ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            h.post {
                for (pd in pds) {
                    details[pd.productId] = pd
                    // A product without a one-time offer is still cached in details but gets no
                    // price.
                    pd.oneTimePurchaseOfferDetails?.formattedPrice?.let { prices[pd.productId] = it }
                }
            }
        }
    }

    /** Riconcilia con ciò che Play dice sia posseduto. */
    fun restore() {
        // The successful setup started by connect calls restore itself.
        if (!ready) { connect(); return }
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        ) { r, purchases ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            h.post {
                // Pending purchases are excluded, and sync replaces the set, so their SKUs are
                // dropped from owned until they complete. A purchase may list several products,
                // hence flatMap.
                val active = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                ent.sync(active.flatMap { it.products })
                active.forEach { ack(it) }
            }
        }
    }

    /** Avvia il flusso di acquisto per uno SKU. Ritorna false se lo store non è pronto o l'avvio fallisce. */
    fun buy(activity: Activity, sku: String): Boolean {
        val pd = details[sku]
        // Returns false even when connected if product details have not arrived yet.
        if (!ready || pd == null) { message = "store-unavailable"; connect(); return false }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).build()),
        ).build()
        val r = client.launchBillingFlow(activity, params)
        if (r.responseCode != BillingClient.BillingResponseCode.OK) message = "billing:${r.responseCode}"
        // true means only that the flow launched. The result arrives later in onPurchasesUpdated.
        return r.responseCode == BillingClient.BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(r: BillingResult, purchases: MutableList<Purchase>?) {
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty().forEach {
                // grant adds the SKUs at once. A pending purchase grants nothing and only sets the
                // message.
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) { ent.grant(it.products); ack(it) }
                else if (it.purchaseState == Purchase.PurchaseState.PENDING) message = "pending"
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            // Re-querying with restore brings the owned set back in line with Play.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else -> message = "billing:${r.responseCode}"
        }
    }

    private fun ack(p: Purchase) {
        // Skipping acknowledged purchases lets restore call ack on every active one. A failed
        // acknowledge is only logged, and a later restore retries it.
        if (p.isAcknowledged) return
        client.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build(),
        ) { ar -> if (ar.responseCode != BillingClient.BillingResponseCode.OK) Log.w(TAG, "ack failed ${ar.responseCode}") }
    }

    fun clearMessage() { message = null }
}
