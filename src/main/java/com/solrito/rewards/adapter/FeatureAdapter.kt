/*
 * Shows a fixed set of four feature cards, each pairing a thumbnail drawable with a description
 * string, in the RecyclerView passed to the constructor. A card's action button either scrolls
 * that RecyclerView one card forward or, on the last card, calls the listener's
 * onPermissionGranted. bind chooses the button icon with the same last-position test the click
 * handler uses. As a result, the final card shows a different icon for the action that leaves the
 * list.
 */
package com.solrito.rewards.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.solrito.rewards.DrawableRes
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StringRes

class FeatureAdapter(val recyclerView:RecyclerView,val listener:PermissionGrantedListener): RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder>() {

    init {
        // Ids are simply positions (see getItemId). Because featureList never changes, each id
        // keeps pointing at the same card.
        setHasStableIds(true)
    }

    // Each entry: thumbnail drawable, description string
    val featureList = arrayOf(
        intArrayOf(DrawableRes.bk_walking, StringRes.welcome),
        intArrayOf(DrawableRes.bk_activities, StringRes.activities),
        intArrayOf(DrawableRes.bk_vouchers,StringRes.accumulate),
        intArrayOf(DrawableRes.bk_tracking,StringRes.track)
        )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder =
        FeatureViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.layout_feature,parent,false))

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int = featureList.size

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class FeatureViewHolder(view: View):RecyclerView.ViewHolder(view){
        private val thumbnailView: AppCompatImageView = view.findViewById(IdRes.feature_thumbnail)
        private val descriptionView:AppCompatTextView = view.findViewById(IdRes.feature_description)
        private val actionButton:AppCompatImageButton = view.findViewById(IdRes.feature_actionButton)

        init {
            actionButton.setOnClickListener {
                // adapterPosition is read at click time, not when the holder is created, so a
                // recycled holder acts for whichever card it currently shows. With four entries,
                // position 3 calls the listener and positions 0 to 2 scroll to 1 to 3.
                if (adapterPosition == featureList.size - 1)
                    listener.onPermissionGranted()
                else
                    recyclerView.smoothScrollToPosition(adapterPosition + 1)
            }
        }

        fun bind(pos: Int) {
            featureList[pos].let {
                thumbnailView.setImageResource(it[0])
                descriptionView.setText(it[1])
                if (pos == featureList.size - 1) {
                    actionButton.setImageResource(DrawableRes.ic_walking)
                }
                else{
                    actionButton.setImageResource(DrawableRes.ic_next)
                }
            }
        }
    }
}
