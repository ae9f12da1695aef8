package view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The header row of a list (header_image).
 */
class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
