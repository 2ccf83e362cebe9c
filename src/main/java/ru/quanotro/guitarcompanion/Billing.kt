/*
 * Tracks whether the user owns chord access through Google Play Billing, either by the "chords"
 * subscription or by the "advanced_chords" one-time product, and keeps that product's displayed
 * price. resume() connects the client once; after that it only re-queries. After a setup that
 * reports OK, checkPurchases runs fetchPrice, checkSubs and checkBuy in that order. Both the
 * purchase listener and those queries write the two private flags, and any unacknowledged purchase
 * they find is acknowledged in its own coroutine. purchase() looks up the product details and
 * opens the billing flow from the given activity.
 */
package ru.quanotro.guitarcompanion

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class Billing(context: Context) {

    companion object {
        const val BILLING_LOG_TAG = "Billing"
    }

    /**
     * Set from the subscription, while chordsBuy is set from the one-time product; each is written
     * by the listener and by its query.
     */
    private var chordsSubs = false
    private var chordsBuy = false
    /**
     * True if either is held, so a lapsed subscription still reads true while the one-time product
     * is owned.
     */
    val chordsPurchased
        get() = chordsSubs || chordsBuy
    /**
     * Becomes true only after a setup that reports OK; nothing in this class sets it back to
     * false.
     */
    var isResumed: Boolean = false
        private set

    /**
     * Queries and acknowledgements run in coroutines from this main-thread scope, so their writes
     * to the flags and price happen on the main thread.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * Stays empty until fetchPrice gets an OK result with at least one product detail.
     */
    var price: String = ""
        private set

    // Receives purchase updates for the "chords" subscription and the "advanced_chords" one-time purchase
    private val billingClient: BillingClient =
        BillingClient.newBuilder(context)
            .setListener { result, purchases ->

                val chords =
                    purchases?.firstOrNull { it.skus.contains("chords") }
                val advChords =
                    purchases?.firstOrNull { it.skus.contains("advanced_chords") }
                // On any non-OK code the flags keep their previous values.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {

                    if (chords != null) {
                        // A pending purchase sets the flag to false here, overwriting an earlier
                        // true.
                        chordsSubs = chords.purchaseState == Purchase.PurchaseState.PURCHASED
                        Log.d(BILLING_LOG_TAG, "chords subscribed ${chordsPurchased}")
                        // The flag is set before the asynchronous acknowledgement finishes, and
                        // its outcome does not change the flag.
                        if (!chords.isAcknowledged) acknowledge(chords.purchaseToken)
                    }

                    if (advChords != null) {
                        chordsBuy = advChords.purchaseState == Purchase.PurchaseState.PURCHASED
                        Log.d(BILLING_LOG_TAG, "chords purchased ${chordsPurchased}")
                        if (!advChords.isAcknowledged) acknowledge(advChords.purchaseToken)
                    }
                } else {
                    Log.d(BILLING_LOG_TAG, "purchase not ok ${result.debugMessage}")
                }
            }
            .enablePendingPurchases()
            .build()

    fun resume() {
        // Once connected, a call only refreshes the price and ownership.
        if (isResumed) {
            checkPurchases()
            return
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.d(BILLING_LOG_TAG, "billing not ok ${result.debugMessage}")
                        // isResumed stays false, so the next resume() tries to connect again.
                        return
                    }

                    Log.d(BILLING_LOG_TAG, "billing setup ok")
                    // Set before querying so that later resume() calls skip startConnection.
                    isResumed = true
                    checkPurchases()
                }

                // Only logs; isResumed keeps its current value.
                override fun onBillingServiceDisconnected() {
                    Log.d(BILLING_LOG_TAG, "disconnected billing")
                }
            })
        }
    }

    /**
     * The result of the flow is not returned here; it arrives through the listener on
     * billingClient.
     */
    fun purchase(activity: Activity) {
        scope.launch {
            val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(listOf("advanced_chords"))
                .build()

            val result =
                billingClient.querySkuDetails(skuDetailsParams)
            if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(BILLING_LOG_TAG, "get sku details not ok ${result.billingResult.debugMessage}")
                return@launch
            }

            Log.d(BILLING_LOG_TAG, "has sku details ${!result.skuDetailsList.isNullOrEmpty()}")
            // A null or empty list ends the coroutine after the log, and no flow is launched.
            val skuDetails: SkuDetails = result.skuDetailsList?.firstOrNull() ?: return@launch
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
    }

    /**
     * Each step suspends until it finishes, so they run one after another; an early return inside
     * one step does not stop the next.
     */
    private fun checkPurchases() = scope.launch {
        fetchPrice()
        checkSubs()
        checkBuy()
    }

    private suspend fun fetchPrice() {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(listOf("advanced_chords"))
            .build()

        val result =
            billingClient.querySkuDetails(skuDetailsParams)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(BILLING_LOG_TAG, "get sku details not ok ${result.billingResult.debugMessage}")
            return
        }

        Log.d(BILLING_LOG_TAG, "has sku details ${!result.skuDetailsList.isNullOrEmpty()}")
        val skuDetails: SkuDetails = result.skuDetailsList?.firstOrNull() ?: return
        // The price is the store's formatted price string, not a number.
        price = skuDetails.price
    }

    private suspend fun checkSubs() {
        val result =
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)

        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(
                BILLING_LOG_TAG,
                "get purchases not ok ${result.billingResult.debugMessage}"
            )
            return
        }

        Log.d(
            BILLING_LOG_TAG,
            "has subscribed ${result.purchasesList.isNotEmpty()}"
        )
        // Reset before the search, so an OK query with no "chords" purchase clears an earlier
        // true; the error return above leaves the old value in place.
        chordsSubs = false
        val purchase = result.purchasesList.firstOrNull { it.skus.contains("chords") }
            ?: return
        chordsSubs = purchase.purchaseState == Purchase.PurchaseState.PURCHASED
        Log.d(
            BILLING_LOG_TAG,
            "chords already subscribed ${chordsPurchased} acknowledged = ${purchase.isAcknowledged}"
        )

        if (!purchase.isAcknowledged) acknowledge(purchase.purchaseToken)
    }

    private suspend fun checkBuy() {
        val result =
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP)

        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(
                BILLING_LOG_TAG,
                "get purchases not ok ${result.billingResult.debugMessage}"
            )
            return
        }

        Log.d(
            BILLING_LOG_TAG,
            "has purchases ${result.purchasesList.isNotEmpty()}"
        )
        // Same rule as in checkSubs: an OK result without "advanced_chords" clears the flag, and
        // an error keeps it.
        chordsBuy = false
        val purchase = result.purchasesList.firstOrNull { it.skus.contains("advanced_chords") }
            ?: return
        chordsBuy = purchase.purchaseState == Purchase.PurchaseState.PURCHASED
        Log.d(
            BILLING_LOG_TAG,
            "chords already purchased ${chordsPurchased} acknowledged = ${purchase.isAcknowledged}"
        )

        if (!purchase.isAcknowledged) acknowledge(purchase.purchaseToken)
    }

    /**
     * This call returns right away. A failure is only logged and is not retried here.
     */
    private fun acknowledge(purchaseToken: String) {
        scope.launch {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            val result = billingClient.acknowledgePurchase(params)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(BILLING_LOG_TAG, "acknowledge not ok ${result.debugMessage}")
            }
        }
    }

}
