/*
 * Shows a fixed twelve-key keypad in a RecyclerView and passes the label of each tapped key to the
 * listener given at construction. Each holder reads its two colours once when it is created, and
 * bind chooses between them by the key's label.
 */
package com.solrito.rewards.brain

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.solrito.rewards.ColorRes
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes

class KeypadAdapter(val keyListener: DownListener) : RecyclerView.Adapter<KeypadAdapter.KeyViewHolder>() {
    /**
     * Array order is position order: positions 0 to 8 are the digits 1 to 9, 9 is CLEAR, 10 is 0
     * and 11 is SUBMIT. The label string is also the value that onDown receives.
     */
    val keys = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "CLEAR", "0", "SUBMIT")

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = keys.size

    /**
     * The key list never changes, so each position can serve as its own stable id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyViewHolder =
        KeyViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(LayoutRes.game_button, parent, false)
        )

    override fun onBindViewHolder(holder: KeyViewHolder, position: Int) =
        holder.bind(position)

    inner class KeyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val buttonView: AppCompatTextView = itemView.findViewById(IdRes.buttonView)
        private val colorButton = itemView.context.getColor(ColorRes.colorBackground)
        private val colorSubmit = itemView.context.getColor(ColorRes.colorPrimary)

        init {
            // The listener is set once per holder and reads the label at click time through
            // adapterPosition, so a recycled holder reports the key it currently shows.
            itemView.setOnClickListener { keyListener.onDown(keys[adapterPosition]) }
        }

        fun bind(position: Int) {
            val value = keys[position]
            buttonView.text = value
            // Only SUBMIT is highlighted; CLEAR is styled like a digit. Both branches set both
            // colours, so a recycled view never keeps the SUBMIT styling.
            if (value == "SUBMIT") {
                buttonView.setBackgroundColor(colorSubmit)
                buttonView.setTextColor(Color.WHITE)
            } else {
                buttonView.setBackgroundColor(colorButton)
                buttonView.setTextColor(Color.BLACK)
            }
        }
    }
}
