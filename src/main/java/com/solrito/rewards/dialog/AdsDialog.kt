/*
 * Bottom-anchored dialog that shows a description, loads one rewarded ad for adsId as soon as its
 * view exists, and reveals the action button once the ad is ready. Pressing the button shows the
 * ad and passes the earned reward amount, with the dialog itself, to the listener. A failed load
 * hands the dialog to the listener's onFailed instead, so the listener decides what happens to the
 * dialog in both cases.
 */
package com.solrito.rewards.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StyleRes
import android.widget.ProgressBar

class AdsDialog (val description: String, private val adsId: String, val listener: RedeemListener) : DialogFragment(LayoutRes.dialog_ads) {
    /**
     * Stays null until the load callback succeeds, so a tap before then does nothing through the
     * safe call below.
     */
    var rewardedAd: RewardedAd? = null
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
        val descriptionView = view.findViewById<AppCompatTextView>(IdRes.ads_descriptionView)
        val progressView = view.findViewById<ProgressBar>(IdRes.ads_progressView)
        val actionView = view.findViewById<AppCompatButton>(IdRes.ads_actionButton)
        descriptionView.text = description
        // The load runs asynchronously, and the progress view and button keep their layout state
        // until one of these callbacks runs.
        RewardedAd.load(view.context, adsId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                this@AdsDialog.rewardedAd = rewardedAd
                progressView.visibility = View.GONE
                actionView.visibility = View.VISIBLE
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                this@AdsDialog.rewardedAd = null
                listener.onFailed(this@AdsDialog)
            }
        })
        actionView.setOnClickListener{
            // The reward callback runs only when the user earns the reward, not when the ad is
            // merely shown or closed early.
            rewardedAd?.show(requireActivity()) { rewardItem ->
                listener.onRedeemed(rewardItem.amount, this@AdsDialog)
            }
        }
    }
}
