/*
 * Fills a RecyclerView with conversation rows from a nullable list, treating a null list as empty.
 * onBindViewHolder picks the conversation and decides whether its divider counts as last.
 * Holder.bindConversation fills the avatar, name, label, last message and time, and sets a click
 * that opens the conversation screen with its id and partner. setConversationList replaces the
 * list with a sorted copy.
 */
package com.lorrelio.adapter

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.extensions.dateAndTimeAsChattyString
import com.lorrelio.extensions.makeGone
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.Conversation
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserUtils

class ConversationAdapter(
        val activity: Activity?,
        private var conversationList: List<Conversation>?
) : RecyclerView.Adapter<ConversationAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_messages_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        conversationList?.get(pos)?.let { conversation ->
            val hideLastDivider = LorreLioApplication.context.resources.getBoolean(R.bool.hide_last_list_divider)
            if (hideLastDivider) {
                holder.bindConversation(activity, conversation, pos == itemCount - 1)
            }
            else holder.bindConversation(activity, conversation, false)
        }
    }

    override fun getItemCount(): Int {
        return conversationList?.size ?: 0
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val label = itemView.findViewById<TextView>(R.id.label)
        private val body = itemView.findViewById<TextView>(R.id.conversation_body)
        private val time = itemView.findViewById<TextView>(R.id.conversation_time)
        private val divider = itemView.findViewById<View>(R.id.conversation_divider)

        fun bindConversation(activity: Activity?, conversation: Conversation, isLast: Boolean) {
            // Holders are marked not recyclable, so a bound row is not put back in the pool to be
            // reused for another conversation.
            setIsRecyclable(false)

            val context = itemView.context

            val partner = conversation.partner
            itemView.setOnClickListener {
                val intent = IntentUtils.getIntent(context, R.string.conversation_path)
                intent.putExtra("conversationId", conversation.id)
                intent.putExtra("partner", conversation.partner)
                activity?.startActivity(intent)
            }

            val heading = conversation.heading
            // When the conversation has no partner, only the click listener is set; the text,
            // avatar, label and divider are left as inflated.
            if (partner != null) {
                var setImage = false
                // There are three cases. An empty or null heading shows the partner's name and
                // avatar, the heading "public" shows the public icon, and any other heading is
                // shown with the partner's avatar.
                if (TextUtils.isEmpty(heading)) {
                    name.text = partner.fullName
                    AvatarImageFetcher.attachImage(context, partner.newsfeedImageUrl, avatar)
                    setImage = true
                }
                else {
                    name.text = heading
                    if (heading == "public") {
                        avatar.setImageResource(R.drawable.icon_public)
                    }
                    else {
                        AvatarImageFetcher.attachImage(context, partner.newsfeedImageUrl, avatar)
                        setImage = true
                    }
                }

                // The user label appears only when the partner's avatar was used; in the public
                // case the label is hidden.
                if (setImage) UserUtils.setUserLabel(label, partner)
                else label.makeGone()

                if (conversation.lastMessage == null) {
                    body.text = "No message available"
                    time.text = ""
                }
                else {
                    conversation.lastMessage?.let { lastMessage ->
                        body.text = lastMessage.body
                        time.text = lastMessage.createdAt.dateAndTimeAsChattyString()
                    }
                }

                // INVISIBLE hides the last divider while keeping its space, unlike GONE.
                divider.visibility = (if (isLast) View.INVISIBLE else View.VISIBLE)
            }
        }
    }

    /**
     * sorted() uses Conversation's natural order and returns a new list; the adapter is not
     * notified here.
     */
    fun setConversationList(conversationList: List<Conversation>) {
        this.conversationList = conversationList.sorted()
    }
}
