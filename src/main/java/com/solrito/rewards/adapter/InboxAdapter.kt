/*
 * Lists inbox messages in a chat-like layout, using one Glide request manager tied to the owning
 * dialog to load thumbnails. Messages arrive one at a time through addMessage. Binding reads
 * messageList by position and compares each message with the one before it to decide whether the
 * sender icon shows. Tapping a row copies its description to the clipboard.
 */
package com.solrito.rewards.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.solrito.rewards.R
import app.data.Message
import app.rewards.dialog.InboxDialog

class InboxAdapter(fragment: InboxDialog) :
        RecyclerView.Adapter<InboxAdapter.MessageViewHolder>() {

    val glide: RequestManager
    val messageList = ArrayList<Message>()

    init {
        // Glide.with on the dialog ties these image loads to that fragment's lifecycle.
        glide = Glide.with(fragment)
        setHasStableIds(true)
    }

    /**
     * Ids equal positions, so an id follows the slot in messageList.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_message, parent, false
        )
        return MessageViewHolder(itemView)
    }

    fun addMessage(message: Message) {
        // The size is read before adding, so it equals the index the new message lands on.
        val index = messageList.size
        messageList.add(message);
        notifyItemInserted(index)
    }

    override fun getItemCount(): Int {
        return messageList.size
    }

    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val senderView: AppCompatImageView
        private val dateView: AppCompatTextView
        private val descriptionView: AppCompatTextView
        private val thumbnailView: AppCompatImageView

        init {
            senderView = itemView.findViewById(R.id.message_senderView)
            dateView = itemView.findViewById(R.id.message_dateView)
            descriptionView = itemView.findViewById(R.id.message_descriptionView)
            thumbnailView = itemView.findViewById(R.id.message_thumbnailView)

            // Tapping a message copies its text to the clipboard
            itemView.setOnClickListener { view ->
                val context = view.context
                // adapterPosition is read at click time, so the copied text belongs to the message
                // currently bound to this row.
                val description = messageList[adapterPosition].description
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("text", description)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "Text is copied", Toast.LENGTH_SHORT).show()
            }
        }

        fun bind(index: Int) {
            val message = messageList[index]
            dateView.text = message.getDisplayedDate()
            // Line breaks stored as "<br>" become newlines for the text view; description must not
            // be null here.
            descriptionView.text = message.description!!.replace("<br>", "\n")

            // thumbnail must not be null; an empty one hides the image view with GONE, so it takes
            // no space.
            val thumbnail = message.thumbnail!!
            if (thumbnail.isNotEmpty()) {
                glide.load(message.thumbnail).into(thumbnailView)
                thumbnailView.visibility = View.VISIBLE
            } else {
                thumbnailView.visibility = View.GONE
            }

            // The sender icon is only shown when the sender changes from the previous message
            if (index > 0) {
                val previous = messageList[index - 1]
                // Both admin or both not admin means the same sender as before, so the icon is
                // INVISIBLE and keeps its space, which keeps rows aligned; admin, admin, user
                // shows icons at positions 0 and 2 only.
                if (previous.admin && message.admin ||
                        !previous.admin && !message.admin) {
                    senderView.visibility = View.INVISIBLE
                } else {
                    senderView.visibility = View.VISIBLE
                }
            } else senderView.visibility = View.VISIBLE

            // Admin messages get the app icon tinted with the primary color and others a profile
            // icon tinted black; SRC_IN makes the tint replace the drawable's own colors.
            if (message.admin) {
                senderView.setImageResource(R.drawable.ic_rewards)
                senderView.setColorFilter(ContextCompat.getColor(
                        itemView.context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
            } else {
                senderView.setImageResource(R.drawable.ic_profile)
                senderView.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            }
        }
    }
}
