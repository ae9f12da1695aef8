/*
 * Builds the news feed from AdapterItem entries, whose type picks either the header row or a link
 * preview row. init adds the header first, and addLink only ever appends, so the header stays at
 * position 0. The header holder adds a banner ad and wires buttons for two external pages and the
 * leaderboard dialog. Link holders load a thumbnail through Glide with a listener, and open the
 * link with ACTION_VIEW when tapped. Both holders reach the owning NewsFragment through the
 * fragment property.
 */
package com.solrito.rewards.adapter

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.solrito.rewards.R
import com.solrito.rewards.fragment.NewsFragment
import app.data.AdapterItem
import app.data.LinkPreview
import app.rewards.dialog.LeaderboardDialog

class LinkAdapter(fragment: NewsFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Used for Glide requests and for the fragment manager that shows the leaderboard dialog.
     */
    var fragment: NewsFragment
    private val linkList: ArrayList<AdapterItem> = ArrayList()

    init {
        this.fragment = fragment
        setHasStableIds(true)
        // The first item is the news header
        addLink(AdapterItem(1))
    }

    fun addLink(linkPreview: AdapterItem) {
        val index = linkList.size
        linkList.add(linkPreview)
        notifyItemInserted(index)
    }

    /**
     * Ids equal positions, so the header always has id 0.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return linkList.size
    }

    /**
     * An item's type doubles as its view type, so onCreateViewHolder gets 1 for the header and any
     * other value for a link row.
     */
    override fun getItemViewType(position: Int): Int {
        return linkList[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on the holder class built in onCreateViewHolder; the header's bind needs no
        // position.
        if (holder is LinkViewHolder) {
            holder.bind(position)
        } else if (holder is AdViewHolder) {
            holder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Type 1 inflates the header into an AdViewHolder; every other type becomes a link row,
        // whose bind and click cast the item to LinkPreview.
        if (viewType == 1) {
            val adLayout = inflater.inflate(R.layout.header_news, parent, false)
            return AdViewHolder(adLayout)
        }
        val linkView = inflater.inflate(R.layout.layout_link, parent, false)
        return LinkViewHolder(linkView)
    }

    inner class AdViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val adLayout: FrameLayout

        init {
            adLayout = itemView.findViewById(R.id.news_adLayout)
            itemView.findViewById<AppCompatImageButton>(R.id.social_facebookButton)
                    .setOnClickListener(this)
            itemView.findViewById<AppCompatImageButton>(R.id.social_instagramButton)
                    .setOnClickListener(this)
            itemView.findViewById<AppCompatImageView>(R.id.news_leaderboardButton)
                    .setOnClickListener(this)
        }

        // Adds a banner ad to the header, once: a rebind keeps the banner it has
        fun bind() {
            // A recycled header that already holds the banner returns here, so no second ad is
            // requested.
            if (adLayout.childCount > 0) return
            val bannerAd = AdView(itemView.context)
            bannerAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            // The anchored adaptive banner size is computed for the current orientation from the
            // screen width in dp.
            bannerAd.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(itemView.context, itemView.context.resources.configuration.screenWidthDp)
            bannerAd.loadAd(AdRequest.Builder().build())
            adLayout.addView(bannerAd)
        }

        override fun onClick(view: View) {
            val context = view.context
            // One listener serves all three header buttons and tells them apart by view id; the
            // social buttons open their pages with ACTION_VIEW, and the leaderboard dialog is
            // shown on the fragment's parent fragment manager.
            when (view.id) {
                R.id.social_facebookButton -> context.startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://facebook.com/exampleapp")
                ))
                R.id.social_instagramButton -> context.startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://instagram.com/exampleapp")
                ))
                R.id.news_leaderboardButton -> LeaderboardDialog().show(
                        fragment.parentFragmentManager, "Leaderboard"
                )
            }
        }
    }

    inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnailView: AppCompatImageView
        private val titleView: AppCompatTextView
        private val descriptionView: AppCompatTextView

        init {
            thumbnailView = itemView.findViewById(R.id.link_thumbnailView)
            titleView = itemView.findViewById(R.id.link_titleView)
            descriptionView = itemView.findViewById(R.id.link_descriptionView)

            itemView.setOnClickListener { view ->
                val linkPreview = linkList[adapterPosition] as LinkPreview
                view.context.startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse(linkPreview.link)
                ))
            }
        }

        // Shows the thumbnail only once it has loaded, hides it on failure
        inner class LinkThumbnailListener : RequestListener<Drawable> {

            override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
            ): Boolean {
                thumbnailView.visibility = View.GONE
                // Returning true tells Glide the failure is handled here, so Glide does not pass
                // it on to the target.
                return true
            }

            override fun onResourceReady(
                    resource: Drawable, model: Any,
                    target: Target<Drawable>?, dataSource: DataSource,
                    isFirstResource: Boolean
            ): Boolean {
                thumbnailView.setImageDrawable(resource)
                thumbnailView.visibility = View.VISIBLE
                // Returning true stops Glide from setting the drawable on the target itself, so
                // the drawable and visibility set just above are what the row shows.
                return true
            }
        }

        fun bind(position: Int) {
            val linkPreview = linkList[position] as LinkPreview
            // thumbnail must not be null; an empty one skips Glide and hides the view.
            val thumbnail = linkPreview.thumbnail!!
            if (thumbnail.isNotEmpty()) {
                // Visibility is left to LinkThumbnailListener here, which shows the view only
                // after a successful load.
                Glide.with(fragment).load(linkPreview.thumbnail)
                        .listener(LinkThumbnailListener())
                        .into(thumbnailView)
            } else {
                thumbnailView.visibility = View.GONE
            }
            titleView.text = linkPreview.title
            descriptionView.text = linkPreview.description
        }
    }
}
