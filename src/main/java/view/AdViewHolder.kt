package view

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.solrito.rewards.IdRes

/**
 * The ad row of a list: a banner in ad_viewLayout, added on the first bind and kept on later ones.
 */
class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val adLayout: FrameLayout = itemView.findViewById(IdRes.ad_viewLayout)

    fun bind() {
        // A recycled holder keeps its banner. Returning here avoids loading a second ad into the
        // same row.
        if (adLayout.childCount > 0) return
        val context = itemView.context
        val adView = AdView(context)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Width comes from the current screen width in dp, so the banner matches the orientation
        // at bind time.
        adView.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, context.resources.configuration.screenWidthDp)
        adView.loadAd(AdRequest.Builder().build())
        adLayout.addView(adView)
    }
}
