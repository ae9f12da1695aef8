// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that is not here
// (banners: AdView.java): full-screen ads load unless their unit id is empty, show,
// grant their reward and report dismissal, each step on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

/** Loads and shows the stand-in's full-screen ads. */
object AdServer {
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun <T> load(adUnitId: String, ad: T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        main.post {
            if (adUnitId.isEmpty()) failed(LoadAdError(1, "Invalid ad unit id", "com.google.android.gms.ads"))
            else loaded(ad)
        }
    }

    fun show(callback: FullScreenContentCallback?, reward: (() -> Unit)?) {
        main.post {
            callback?.onAdShowedFullScreenContent()
            reward?.invoke()
            callback?.onAdDismissedFullScreenContent()
        }
    }
}
