/*
 * Lists chat messages and picks a sent or received row layout by comparing each message's author
 * with the user id given at construction. The messages are kept in a private mutable copy sorted
 * in descending order. Each row may show a date header, worked out from the message after it in
 * that order. addMessage puts a message at index 0, and updateMessage redraws one row in place.
 */
package com.lorrelio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorrelio.R
import com.lorrelio.extensions.dateAsChattyString
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.timeAsString
import com.lorrelio.model.Message

class MessageAdapter(messageList: List<Message>, private val userId: Int?) : RecyclerView.Adapter<MessageAdapter.Holder>() {

    companion object {
        private const val TYPE_SENT = 0
        private const val TYPE_RECEIVED = 1
    }

    private val messageList = messageList.sortedDescending().toMutableList()

    /**
     * When userId is null, every message with a non-null author counts as received.
     */
    override fun getItemViewType(position: Int): Int =
        if (messageList[position].authorId != userId) TYPE_RECEIVED else TYPE_SENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layoutId = if (viewType == TYPE_RECEIVED) R.layout.message_theirs_item else R.layout.message_mine_item
        val inflater = LayoutInflater.from(parent.context)
        return  Holder(inflater.inflate(layoutId, parent, false))
    }

    /**
     * Returns this message's date text when it differs from the next message's, else null. For
     * example, if positions 0 and 1 share a day and position 2 is on another day, position 1 shows
     * the header and position 0 does not. The final item always gets a header, because it has no
     * next message.
     */
    private fun Message.dividerDate(nextMessage: Message?): String? {
        val currentDivider = this.createdAt.dateAsChattyString()
        return if (currentDivider != nextMessage?.let { it.createdAt.dateAsChattyString() }) currentDivider else null
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        val message = messageList[pos]
        val nextMessage = if (pos < itemCount - 1) messageList[pos + 1] else null
        holder.bindMessage(message, message.dividerDate(nextMessage))
    }

    override fun getItemCount(): Int =  messageList.size

    fun addMessage(m: Message) {
        messageList.add(0, m)
        notifyItemInserted(0)
    }

    fun updateMessage(m: Message) {
        // The row is found with indexOf, so this relies on Message equality to match the stored
        // instance.
        notifyItemChanged(messageList.indexOf(m))
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val body: TextView = itemView.findViewById(R.id.message_body)
        private val time: TextView = itemView.findViewById(R.id.message_time)
        private val date: TextView = itemView.findViewById(R.id.message_date)

        fun bindMessage(message: Message, dividerDate: String?) {
            body.text = message.body
            time.text = message.createdAt.timeAsString()
            dividerDate?.let {
                date.makeVisible()
                date.text = it
            } ?: date.makeGone()
        }
    }
}
