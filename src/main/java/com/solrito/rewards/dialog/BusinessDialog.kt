package com.solrito.rewards.dialog

import E1.C_2
import E1.x_2
import E1.z_2
import R5.A_2
import S6.n_2
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.Purchase
import com.google.android.gms.internal.play_billing.zzbe
import com.google.android.gms.internal.play_billing.zzco
import com.google.android.gms.internal.play_billing.zze
import com.google.firebase.auth.FirebaseAuth
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.MipmapRes
import com.solrito.rewards.StringRes
import com.solrito.rewards.StyleRes
import app.data.AppRepository
import app.data.DirectPost

class BusinessDialog : DialogFragment(LayoutRes.dialog_business) {
    private var product: E1.k_2? = null
    private lateinit var client: E1.b_2
    private var link: String? = ""
    lateinit var progressView: AppCompatTextView

    init {
        setStyle(STYLE_NO_TITLE, StyleRes.FloatScreen)
    }

    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.window!!.setWindowAnimations(StyleRes.DialogAnimation)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressView = view.findViewById(IdRes.business_progressView)
        val linkView: AppCompatEditText = view.findViewById(IdRes.business_linkEditor)
        (view.findViewById<AppCompatButton>(IdRes.business_submitButton)).setOnClickListener {
            link = n_2.T(linkView.text.toString(), " ", "")
            if (link!!.isEmpty()) {
                linkView.error = "Link cannot be left blank."
                return@setOnClickListener
            }
            if (!URLUtil.isValidUrl(link) && !URLUtil.isHttpUrl(link) && !URLUtil.isHttpsUrl(link)) {
                linkView.error = "Invalid link"
                return@setOnClickListener
            }
            progressView.setText(StringRes.purchase_ongoing)
            progressView.visibility = View.VISIBLE
            isCancelable = false
            val billingClient = client as E1.c_2

            // An owned purchase is consumed first; otherwise a new purchase flow is started
            val purchasesListener: (E1.g_2, List<Purchase>) -> Unit = { purchaseResult, list ->
                if (purchaseResult.a == 0 && list.isNotEmpty()) {
                    consume(list[0])
                } else if (product != null) {
                    val paramsBuilder = A1.e_2(2, false)
                    val productDetails = product!!
                    paramsBuilder.b = productDetails
                    if (productDetails.a() != null) {
                        val offerToken = productDetails.a()!!.b
                        if (offerToken != null) {
                            paramsBuilder.c = offerToken
                        }
                    }
                    zzbe.zzc(paramsBuilder.b as E1.k_2, "ProductDetails is required for constructing ProductDetailsParams.")
                    if ((paramsBuilder.b as E1.k_2).h != null) {
                        zzbe.zzc(
                            paramsBuilder.c as String?,
                            "offerToken is required for constructing ProductDetailsParams for subscriptions."
                        )
                    }
                    val set = A_2.t(E1.e_2(paramsBuilder))
                    val paramsList = ArrayList(set)
                    val activity = view.context as Activity
                    val detailsList = ArrayList(paramsList)
                    val empty = detailsList.isEmpty()
                    if (empty) {
                        throw IllegalArgumentException("Details of the products must be provided.")
                    }
                    detailsList.forEach(z_2())
                    val flowParams = E1.f_2()
                    flowParams.b = !empty && !(detailsList[0] as E1.e_2).a.d().isEmpty()
                    val hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)
                    val noExternalTransaction = TextUtils.isEmpty(null)
                    if (hasOldPurchase && !noExternalTransaction) {
                        throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
                    }
                    flowParams.c = w6.c_2(1)
                    flowParams.e = ArrayList()
                    flowParams.d = zzco.zzk(detailsList)
                    client.b(activity, flowParams)
                } else {
                    progressView.setText(StringRes.purchase_error)
                    isCancelable = true
                }
            }

            if (!billingClient.d()) {
                val result = C_2.i
                billingClient.t(2, 9, result)
                purchasesListener(result, zzco.zzl())
            } else if (TextUtils.isEmpty("inapp")) {
                zze.zzl("BillingClient", "Please provide a valid product type.")
                val result = C_2.e
                billingClient.t(50, 9, result)
                purchasesListener(result, zzco.zzl())
            } else if (E1.c_2.f(
                    A1.q_2(1, billingClient, purchasesListener),
                    30000L,
                    B1.p_2(4, billingClient, purchasesListener),
                    billingClient.r(),
                    billingClient.j()
                ) == null
            ) {
                val result = billingClient.g()
                billingClient.t(25, 9, result)
                purchasesListener(result, zzco.zzl())
            }
        }

        val context: Context = view.context
        val builder = E1.a_2(context)
        builder.b = D5.f_2(2)
        builder.c = { billingResult: E1.g_2, list: List<Purchase>? ->
            if (billingResult.a == 0 && list != null) {
                for (purchase in list) {
                    consume(purchase!!)
                }
            } else if (billingResult.a == 1) {
                progressView.setText(StringRes.purchase_cancelled)
                isCancelable = true
            } else {
                progressView.setText(StringRes.purchase_inactive)
                isCancelable = true
            }
        }
        if (context == null) {
            throw IllegalArgumentException("Please provide a valid Context.")
        }
        if (builder.c == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        if (builder.b == null) {
            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
        }
        val billingClient: E1.c_2
        if (builder.c != null) {
            billingClient = if (builder.a()) {
                x_2(builder.b as D5.f_2, context, builder.c)
            } else {
                E1.c_2(builder.b as D5.f_2, context, builder.c)
            }
        } else {
            billingClient = if (builder.a()) {
                x_2(builder.b as D5.f_2, context)
            } else {
                E1.c_2(builder.b as D5.f_2, context)
            }
        }
        client = billingClient

        billingClient.e(object : E1.d_2 {
            override fun onBillingSetupFinished(billingResult: E1.g_2) {
                if (billingResult.a == 0) queryProduct(view)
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

    private fun consume(purchase: Purchase) {
        val purchaseToken: String? = purchase.c.optString("token", purchase.c.optString("purchaseToken"))
        if (purchaseToken == null) {
            throw IllegalArgumentException("Purchase token must be set")
        }
        val b = E1.h()
        b.a = purchaseToken
        client.a({ consumeResult: E1.g_2, _: String ->
            if (consumeResult.a == 0) {
                progressView.setText(StringRes.purchase_post)
                postDirects(link!!)
            } else {
                progressView.setText(StringRes.purchase_error)
                isCancelable = true
                val user = FirebaseAuth.getInstance().currentUser ?: return@a
                AppRepository.sendErrorReport(
                    user.uid,
                    consumeResult.b + " " + purchase.c.optString("token", purchase.c.optString("purchaseToken"))
                )
            }
        }, b)
    }

    fun queryProduct(rootView: View) {
        val descriptionView: AppCompatTextView = rootView.findViewById(IdRes.business_descriptionView)
        val productList = ArrayList(A_2.t(E1.l_2()))
        val paramsBuilder = C3.i(4, false)
        if (productList.isEmpty()) {
            throw IllegalArgumentException("Product list cannot be empty.")
        }
        val productTypes = HashSet<String>()
        for (item in productList) {
            productTypes.add("inapp")
        }
        if (productTypes.size > 1) {
            throw IllegalArgumentException("All products should be of the same product type.")
        }
        paramsBuilder.b = zzco.zzk(productList)
        if (paramsBuilder.b == null) {
            throw IllegalArgumentException("Product list must be set to a non empty list.")
        }
        client.c(B1.j_2(paramsBuilder), { productResult: E1.g_2, list: List<E1.k_2> ->
            if (productResult.a == 0 && list.isNotEmpty()) {
                product = list[0]
                if (product!!.a() != null) {
                    descriptionView.text = rootView.context.getString(
                        StringRes.advertise_description,
                        product!!.a()?.a
                    )
                } else {
                    // Fallback price when the product has no one-time offer
                    descriptionView.text = rootView.context.getString(StringRes.advertise_description, "RM 10.99")
                }
            } else {
                progressView.setText(StringRes.purchase_inactive)
                isCancelable = true
            }
        })
    }

    private fun postDirects(s: String) {
        val directPost = DirectPost(s, approved = false)
        FirebaseAuth.getInstance().currentUser?.let { directPost.publisherId = it.uid }
        AppRepository.APPDATA.f(s5.p_2.a(directPost), "directs").addOnCompleteListener { task ->
            if (task.isSuccessful) {
                progressView.setText(StringRes.purchase_done)
                if (context != null) {
                    val manager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.createNotificationChannel(
                        NotificationChannel("DirectLink Ads", "Notification", NotificationManager.IMPORTANCE_DEFAULT)
                    )
                    val notificationBuilder = D.p_2(requireContext(), "DirectLink Ads")
                    notificationBuilder.s.icon = MipmapRes.ic_launcher
                    notificationBuilder.e = D.p_2.b("Rewards - DirectLink Ads")
                    notificationBuilder.f = D.p_2.b("DirectLink Ads has been posted and started from today.")
                    manager.notify(1002, notificationBuilder.a())
                }
                dismiss()
            } else {
                progressView.setText(StringRes.purchase_error)
            }
            isCancelable = true
        }
    }
}
