// Stand-in for the Mobile Ads SDK's rewarded ads (see com/google/android/gms/ads/Ads.kt); each
// rewarded ad of the stand-in grants 25 points.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdServer
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Shows nothing yet always rewards; the SDK rewards only a watched ad, at its ad unit's
     * amount.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        AdServer.show(fullScreenContentCallback) { listener.onUserEarnedReward(RewardItem(25, "points")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            AdServer.load(adUnitId, RewardedAd(), callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
