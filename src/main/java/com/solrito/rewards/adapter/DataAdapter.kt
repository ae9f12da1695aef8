/*
 * Shows a ranked list of RankData rows, where each row's place number comes from its list position
 * and not from the data. Callers append rows through addData, which adds at the end and notifies
 * the view. Binding reads the shared dataList to fill the name, detail and place views.
 */
package com.solrito.rewards.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.solrito.rewards.R
import app.data.RankData
import java.util.Locale

class DataAdapter : RecyclerView.Adapter<DataAdapter.RankViewHolder>() {

    /**
     * Public and mutable: rows added here directly, without addData, are not announced to the
     * RecyclerView.
     */
    val dataList = ArrayList<RankData>()

    init {
        setHasStableIds(true)
    }

    /**
     * Ids equal positions, so an item's id is its slot in dataList, not a value carried by
     * RankData.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: RankViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_rank, parent, false)
        return RankViewHolder(itemView)
    }

    fun addData(data: RankData) {
        // Adding at the current size appends, so the notified index is the new row's position;
        // with 3 rows, the new one goes to index 3.
        val index = dataList.size
        dataList.add(index, data)
        notifyItemInserted(index)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    inner class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val placeView: AppCompatTextView
        private val nameView: AppCompatTextView
        private val detailView: AppCompatTextView

        init {
            placeView = itemView.findViewById(R.id.rank_placeView)
            nameView = itemView.findViewById(R.id.rank_nameView)
            detailView = itemView.findViewById(R.id.rank_detailView)
        }

        fun bind(position: Int) {
            val data = dataList[position]
            val profile = data.profile

            if (profile != null) {
                // Without a profile name, the start of the user data is shown instead
                if (!TextUtils.isEmpty(profile.name)) {
                    nameView.text = profile.name
                } else {
                    nameView.text = data.userdata.substring(0, 5)
                }

                if (!TextUtils.isEmpty(profile.location)) {
                    // The detail line joins the location, a middle dot and the step count, so 1200
                    // steps ends as "· 1200 steps".
                    val detailText = profile.location +
                            " \u00B7 " + data.steps + " steps"
                    detailView.text = String.format(Locale.US, detailText)
                } else {
                    // With no location, a string resource takes its place before the step count.
                    val detailText = itemView.context.getString(
                            R.string.state) + " \u00B7 " + data.steps + " steps"
                    detailView.text = String.format(Locale.US, detailText)
                }
            } else {
                nameView.text = data.userdata.substring(0, 5)
            }

            // Positions start at 0, so the first row shows place 1.
            val rank = position + 1
            placeView.text = String.format(Locale.US, rank.toString())
        }

    }

}
