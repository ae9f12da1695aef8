// Stand-in for Play Billing (com.android.billingclient:billing), whose service is the Play Store and
// is not here. It connects and lists each product asked for at one price; it answers unpaid: the
// purchase flow ends cancelled and nothing is owned, unless a test's own call to PlayStore.buy makes
// a purchase. Answers reach the app's listeners on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/** The stand-in's store: what a test has bought, and whether billing or consuming works. */
object PlayStore {
    internal val owned = mutableListOf<Purchase>()
    var available = true
    var consumeWorks = true

    fun buy(productId: String) {
        owned.add(Purchase(productId, UUID.randomUUID().toString()))
    }

    internal fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

class Purchase internal constructor(val productId: String, val purchaseToken: String)

class ProductDetails internal constructor(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String, val offerToken: String)
}

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(internal val products: List<Product>) {
    class Product private constructor(internal val productId: String) {
        class Builder {
            private var productId = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = this
            fun build() = Product(productId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = listOf<Product>()
        fun setProductList(products: List<Product>) = apply { this.products = products }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val products: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(internal val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(products: List<ProductDetailsParams>) = apply { this.products = products }
        fun build() = BillingFlowParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(internal val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private var ready = false

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    val isReady: Boolean get() = ready

    /**
     * onBillingServiceDisconnected is never called here, unlike the library, whose service
     * connection can drop after setup.
     */
    fun startConnection(stateListener: BillingClientStateListener) = PlayStore.answer {
        ready = PlayStore.available
        stateListener.onBillingSetupFinished(
            if (ready) result(BillingResponseCode.OK) else result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable")
        )
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = PlayStore.answer {
        if (!ready) listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
        else listener.onProductDetailsResponse(result(BillingResponseCode.OK), params.products.map {
            ProductDetails(it.productId, ProductDetails.OneTimePurchaseOfferDetails("RM 9.90", "offer-" + it.productId))
        })
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = PlayStore.answer {
        if (!ready) listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
        else listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), PlayStore.owned.toList())
    }

    /**
     * The activity and params are ignored and no purchase screen opens, unlike the library. A
     * product added with PlayStore.buy never reaches onPurchasesUpdated here, only the result of
     * queryPurchasesAsync.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        PlayStore.answer { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null) }
        return result(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = PlayStore.answer {
        val purchase = PlayStore.owned.firstOrNull { it.purchaseToken == params.purchaseToken }
        if (purchase != null && PlayStore.consumeWorks) {
            PlayStore.owned.remove(purchase)
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)
        } else listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"), params.purchaseToken)
    }

    private fun result(code: Int, message: String = "") = BillingResult(code, message)

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        // The params are ignored, and build does not need this call. The library instead throws
        // from build when pending purchases were not enabled.
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
