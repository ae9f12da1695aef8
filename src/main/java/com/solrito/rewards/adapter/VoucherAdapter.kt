/*
 * Lists vouchers and lets the user open a claim dialog for those with stock. Vouchers are appended
 * through addVoucher and removed all at once through clearAll. Binding and clicks both read the
 * shared vouchers list by position, and hasStock decides both how a row looks and what a tap does.
 * The claim dialog gets a listener that shows a toast once the claim succeeds.
 */
package com.solrito.rewards.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solrito.rewards.R
import com.solrito.rewards.dialog.ClaimDialog
import com.solrito.rewards.dialog.SuccessListener
import app.data.Voucher
import java.util.Locale

class VoucherAdapter(val fragment: Fragment) :
        RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder>() {

    val vouchers: ArrayList<Voucher> = ArrayList()

    init {
        setHasStableIds(true)
    }

    fun addVoucher(voucher: Voucher) {
        val index = vouchers.size
        vouchers.add(index, voucher)
        notifyItemInserted(index)
    }

    /**
     * Ids equal positions, so ids restart from 0 after clearAll.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: VoucherViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoucherViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_voucher, parent, false
        )
        return VoucherViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return vouchers.size
    }

    fun clearAll() {
        // The count is taken before clearing, so the removed range covers every row that was
        // shown; 4 vouchers removes positions 0 to 3.
        val itemCount = vouchers.size
        vouchers.clear()
        notifyItemRangeRemoved(0, itemCount)
    }

    inner class VoucherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val thumbnailView: AppCompatImageView
        private val titleView: AppCompatTextView
        private val descriptionView: AppCompatTextView

        init {
            thumbnailView = itemView.findViewById(R.id.voucher_thumbnailView)
            titleView = itemView.findViewById(R.id.voucher_titleView)
            descriptionView = itemView.findViewById(R.id.voucher_descriptionView)

            // Vouchers in stock open the claim dialog, others only show a notice
            itemView.setOnClickListener { view ->
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // NO_POSITION was returned on above, since that value is not a valid index into
                // vouchers.
                val voucher = vouchers[adapterPosition]
                if (voucher.hasStock()) {
                    // The listener keeps the tapped view so its context can show the success toast
                    // later.
                    ClaimDialog(voucher, VoucherClaimListener(view)).show(
                            fragment.parentFragmentManager, "Claim"
                    )
                } else {
                    val context = view.context
                    Toast.makeText(context, view.context.getString(R.string.stock), Toast.LENGTH_SHORT).show()
                }
            }
        }

        fun bind(position: Int) {
            val voucher = vouchers[position]
            Glide.with(fragment)
                    .load(voucher.thumbnail)
                    .into(thumbnailView)
            titleView.text = voucher.title

            // In stock shows the point cost, so a voucher needing 500 points reads "500 points";
            // otherwise the stock notice shows and the row is disabled.
            if (voucher.hasStock()) {
                val description = String.format(
                        Locale.ENGLISH, voucher.pointsRequired.toString() + " points"
                )
                descriptionView.text = description
                itemView.isEnabled = true
            } else {
                descriptionView.text = itemView.context.getString(R.string.stock)
                itemView.isEnabled = false
            }
        }

        /**
         * Shows a confirmation toast using the context of the row that was tapped.
         */
        private inner class VoucherClaimListener(private val view: View) : SuccessListener {

            override fun onSuccess() {
                val context = view.context
                Toast.makeText(context, view.context.getString(R.string.claim_submitted), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
