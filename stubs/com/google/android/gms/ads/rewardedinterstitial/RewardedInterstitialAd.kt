// Stand-in for the Mobile Ads SDK's rewarded interstitial ads (see com/google/android/gms/ads/Ads.kt);
// each grants 25 points.
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdServer
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

class RewardedInterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Shows nothing yet always rewards, while the SDK rewards only a watched ad, at its ad unit's
     * amount.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        AdServer.show(fullScreenContentCallback) { listener.onUserEarnedReward(RewardItem(25, "points")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) =
            AdServer.load(adUnitId, RewardedInterstitialAd(), callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

abstract class RewardedInterstitialAdLoadCallback {
    open fun onAdLoaded(ad: RewardedInterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
