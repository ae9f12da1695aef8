/*
 * Bottom-anchored dialog that takes a link from the user, charges for the one-time in-app product
 * "direct_link" through Play Billing, and then appends the link to a Firestore array as an
 * unapproved post. When the view is created, it connects the billing client and, once connected,
 * loads the product details to show the price. Pressing submit checks the link and then queries
 * owned in-app purchases: an owned purchase is consumed; otherwise the purchase flow is launched,
 * and its result reaches the client's purchases listener, which also consumes. Only a successful
 * consume leads to postDirects, which writes the post, shows a notification and dismisses the
 * dialog. progressView shows the status throughout, and the dialog cannot be cancelled while a
 * step is pending.
 */
package com.solrito.rewards.dialog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.core.app.NotificationCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.firestore.FieldValue
import com.google.firebase.auth.FirebaseAuth
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.MipmapRes
import com.solrito.rewards.StringRes
import com.solrito.rewards.StyleRes
import app.data.AppRepository
import app.data.DirectPost

class BusinessDialog : DialogFragment(LayoutRes.dialog_business) {
    /**
     * Set only by queryProduct after a successful details query. While it is null, a submit with
     * no owned purchase shows the error status instead of launching a purchase.
     */
    private var product: ProductDetails? = null
    /**
     * Assigned in onViewCreated, before the submit handler or consume can run.
     */
    private lateinit var client: BillingClient
    /**
     * Holds the cleaned link from the latest submit. consume reads it after the asynchronous
     * billing steps, so it must be set before queryPurchasesAsync is called.
     */
    private var link: String? = ""
    lateinit var progressView: AppCompatTextView

    init {
        setStyle(STYLE_NO_TITLE, StyleRes.FloatScreen)
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so it is pinned to the bottom here, with full width and a
        // height that fits its content.
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.window!!.setWindowAnimations(StyleRes.DialogAnimation)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressView = view.findViewById(IdRes.business_progressView)
        val linkView: AppCompatEditText = view.findViewById(IdRes.business_linkEditor)
        (view.findViewById<AppCompatButton>(IdRes.business_submitButton)).setOnClickListener {
            // Every space is removed, so " a b " becomes "ab".
            link = linkView.text.toString().replace(" ", "")
            if (link!!.isEmpty()) {
                linkView.error = "Link cannot be left blank."
                return@setOnClickListener
            }
            // The link is rejected only when all three URLUtil checks fail, so passing any one of
            // them is enough.
            if (!URLUtil.isValidUrl(link) && !URLUtil.isHttpUrl(link) && !URLUtil.isHttpsUrl(link)) {
                linkView.error = "Invalid link"
                return@setOnClickListener
            }
            progressView.setText(StringRes.purchase_ongoing)
            progressView.visibility = View.VISIBLE
            // Dismissal stays blocked until a later failure or completion allows it again.
            isCancelable = false

            // An owned purchase is consumed first; otherwise a new purchase flow is started
            val purchasesListener: (BillingResult, List<Purchase>) -> Unit = { purchaseResult, list ->
                if (purchaseResult.responseCode == BillingResponseCode.OK && list.isNotEmpty()) {
                    // Only the first owned purchase is consumed. A successful consume posts the
                    // current link, so an earlier unconsumed purchase is used instead of launching
                    // a new flow.
                    consume(list[0])
                } else if (product != null) {
                    val productDetails = product!!
                    val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                    if (productDetails.oneTimePurchaseOfferDetails != null) {
                        // The offer token is added only when a one-time offer exists.
                        paramsBuilder.setOfferToken(productDetails.oneTimePurchaseOfferDetails!!.offerToken)
                    }
                    // Launching the flow needs an Activity, which is resolved from the view's
                    // context.
                    val activity = AppRepository.getActivity(view.context)!!
                    val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(paramsBuilder.build())).build()
                    client.launchBillingFlow(activity, flowParams)
                } else {
                    progressView.setText(StringRes.purchase_error)
                    isCancelable = true
                }
            }

            // The query covers all owned in-app purchases, not only "direct_link".
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                purchasesListener
            )
        }

        val context: Context = view.context
        // The purchases listener receives the outcome of launchBillingFlow. Every returned
        // purchase is consumed, and each successful consume calls postDirects.
        val billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener { billingResult: BillingResult, list: List<Purchase>? ->
                if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
                    for (purchase in list) {
                        consume(purchase)
                    }
                } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                    progressView.setText(StringRes.purchase_cancelled)
                    isCancelable = true
                } else {
                    progressView.setText(StringRes.purchase_inactive)
                    isCancelable = true
                }
            }
            .build()
        client = billingClient

        // The connection starts as soon as the view exists, independent of submit. A failed setup
        // or a later disconnect only updates the status and allows cancelling again; nothing
        // reconnects.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) queryProduct(view)
                else {
                    progressView.setText(StringRes.purchase_inactive)
                    isCancelable = true
                }
            }

            override fun onBillingServiceDisconnected() {
                progressView.setText(StringRes.purchase_inactive)
                isCancelable = true
            }
        })
    }

    /**
     * Consuming makes the product purchasable again. On success, the stored link is posted. On
     * failure, the debug message and purchase token are reported under the signed-in user's uid,
     * and nothing is reported when no user is signed in.
     */
    private fun consume(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.consumeAsync(consumeParams) { consumeResult: BillingResult, _: String ->
            if (consumeResult.responseCode == BillingResponseCode.OK) {
                progressView.setText(StringRes.purchase_post)
                postDirects(link!!)
            } else {
                progressView.setText(StringRes.purchase_error)
                isCancelable = true
                val user = FirebaseAuth.getInstance().currentUser ?: return@consumeAsync
                AppRepository.sendErrorReport(
                    user.uid,
                    consumeResult.debugMessage + " " + purchase.purchaseToken
                )
            }
        }
    }

    /**
     * Looks up the single in-app product "direct_link". On success, it keeps the first returned
     * details in product and fills the description with the offer's formatted price; otherwise it
     * shows the inactive status.
     */
    fun queryProduct(rootView: View) {
        val descriptionView: AppCompatTextView = rootView.findViewById(IdRes.business_descriptionView)
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("direct_link")
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        client.queryProductDetailsAsync(params) { productResult: BillingResult, list: List<ProductDetails> ->
            if (productResult.responseCode == BillingResponseCode.OK && list.isNotEmpty()) {
                product = list[0]
                if (product!!.oneTimePurchaseOfferDetails != null) {
                    descriptionView.text = rootView.context.getString(
                        StringRes.advertise_description,
                        product!!.oneTimePurchaseOfferDetails?.formattedPrice
                    )
                } else {
                    // Fallback price when the product has no one-time offer
                    descriptionView.text = rootView.context.getString(StringRes.advertise_description, "RM 10.99")
                }
            } else {
                progressView.setText(StringRes.purchase_inactive)
                isCancelable = true
            }
        }
    }

    /**
     * The post starts unapproved and gets a publisher uid only when a user is signed in.
     * arrayUnion appends it to the "directs" field of APPDATA and adds nothing if an equal element
     * is already there.
     */
    private fun postDirects(directLink: String) {
        val directPost = DirectPost(directLink, approved = false)
        FirebaseAuth.getInstance().currentUser?.let { directPost.publisherId = it.uid }
        AppRepository.APPDATA.update("directs", FieldValue.arrayUnion(directPost)).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                progressView.setText(StringRes.purchase_done)
                // The write can complete after the fragment is detached, so the notification is
                // built only while a context is attached. Creating the channel again with the same
                // id is allowed.
                if (context != null) {
                    val manager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.createNotificationChannel(
                        NotificationChannel("DirectLink Ads", "Notification", NotificationManager.IMPORTANCE_DEFAULT)
                    )
                    val notificationBuilder = NotificationCompat.Builder(requireContext(), "DirectLink Ads")
                    notificationBuilder.setSmallIcon(MipmapRes.ic_launcher)
                    notificationBuilder.setContentTitle("Rewards - DirectLink Ads")
                    notificationBuilder.setContentText("DirectLink Ads has been posted and started from today.")
                    // The fixed id 1002 means a later post replaces the notification already
                    // shown.
                    manager.notify(1002, notificationBuilder.build())
                }
                // The dialog is dismissed only after a successful write; after a failed one it
                // stays open with the error status.
                dismiss()
            } else {
                progressView.setText(StringRes.purchase_error)
            }
            // Runs on both outcomes, so the dialog can always be cancelled once the write
            // finishes.
            isCancelable = true
        }
    }
}
