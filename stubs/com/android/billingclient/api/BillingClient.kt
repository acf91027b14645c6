/*
 * Stand-in for the Play billing library, whose store is not on these machines: the classes and
 * members that the app calls, each builder being the object that it builds, answering from
 * StandInStore. It connects at once and never takes a payment: a purchase is reported only when
 * the store holds one, which only test code puts there.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

class Purchase(val products: List<String>, val purchaseState: Int) {
    object PurchaseState { const val PURCHASED = 1 }
}

class ProductDetails(val productId: String)

class SkuDetails(
    val sku: String, val type: String, val title: String, val description: String,
    val price: String, val priceCurrencyCode: String
)

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>) }
fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(result: BillingResult, details: List<SkuDetails>?) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class QueryProductDetailsParams {
    var productList = listOf<Product>()
    fun setProductList(products: List<Product>) = apply { productList = products }
    fun build() = this
    companion object { fun newBuilder() = QueryProductDetailsParams() }

    class Product {
        var productId = ""
        var productType = ""
        fun setProductId(id: String) = apply { productId = id }
        fun setProductType(type: String) = apply { productType = type }
        fun build() = this
        companion object { fun newBuilder() = Product() }
    }
}

class SkuDetailsParams {
    var skus = listOf<String>()
    var type = ""
    fun setSkusList(skusList: List<String>) = apply { skus = skusList }
    fun setType(skuType: String) = apply { type = skuType }
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    var productDetailsParamsList = listOf<ProductDetailsParams>()
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }

    class ProductDetailsParams {
        lateinit var productDetails: ProductDetails
        fun setProductDetails(details: ProductDetails) = apply { productDetails = details }
        fun build() = this
        companion object { fun newBuilder() = ProductDetailsParams() }
    }
}

class BillingClient {
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1 }
    object ProductType { const val INAPP = "inapp" }
    object SkuType { const val INAPP = "inapp" }

    private lateinit var listener: PurchasesUpdatedListener
    var isReady = false
        private set

    fun setListener(purchasesUpdatedListener: PurchasesUpdatedListener) = apply { listener = purchasesUpdatedListener }
    fun enablePendingPurchases() = this
    fun build() = this

    /**
     * The library binds to the Play service and reports setup later; here the client is ready, and
     * the OK callback has already run when this call returns.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * skuType is ignored and every held purchase is reported, whereas the library returns only
     * purchases of the asked type and answers asynchronously.
     */
    fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) =
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), StandInStore.purchases.toList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) =
        responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK),
            StandInStore.catalogue.filter { it.sku in params.skus && it.type == params.type })

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) =
        responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK),
            StandInStore.catalogue.filter { sku -> params.productList.any { it.productId == sku.sku && it.productType == sku.type } }
                .map { ProductDetails(it.sku) })

    /** No payment is taken here: only a purchase that the store already holds is reported. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val ids = params.productDetailsParamsList.map { it.productDetails.productId }
        val held = StandInStore.purchases.filter { purchase -> purchase.products.any { it in ids } }
        if (held.isEmpty()) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), held)
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * The context is ignored, whereas the library needs it to reach the Play service.
     */
    companion object { fun newBuilder(context: Context) = BillingClient() }
}

/** The stand-in store: the app's one in-app product, and the purchases it holds (none unless a test puts one there). */
object StandInStore {
    val catalogue = listOf(
        SkuDetails("shut.cats.pro", BillingClient.SkuType.INAPP, "Cats Pro", "No more tram noise between the purrs", "1.99", "EUR")
    )
    val purchases = mutableListOf<Purchase>()
}
