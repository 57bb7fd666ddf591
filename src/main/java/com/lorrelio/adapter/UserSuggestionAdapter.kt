/*
 * Shows user suggestions as rows with an avatar, a display name, the mention name and a divider.
 * Rows are inflated from the same item layout that UserMiniAdapter uses. onBindViewHolder hands
 * each suggestion, plus a flag marking the final row, to bindMention, which fills the views.
 */
package com.lorrelio.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.UserSuggestion

class UserSuggestionAdapter(private val userSuggestions: List<UserSuggestion>) :
    RecyclerView.Adapter<UserSuggestionAdapter.Holder>() {

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.user_avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val userName: TextView = itemView.findViewById(R.id.user_name)
        private val divider: View = itemView.findViewById(R.id.user_divider)

        fun bindMention(userSuggestion: UserSuggestion, isLast: Boolean) {
            // displayName wins unless it is null or empty, in which case label is shown instead.
            name.text =
                if (TextUtils.isEmpty(userSuggestion.displayName)) userSuggestion.label else userSuggestion.displayName
            // Set without any check, so this line shows mentionName as it is, even when it is
            // empty.
            userName.text = userSuggestion.mentionName
            AvatarImageFetcher.attachImage(
                itemView.context,
                userSuggestion.profileImageUrl,
                avatar
            )
            // Dividers separate rows but are hidden after the final one; setting both cases resets
            // recycled rows.
            divider.visibility = if (isLast) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_user_suggestion_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The last-row flag is true for exactly one row, e.g. position 4 of 5 suggestions.
        holder.bindMention(userSuggestions[position], (position == itemCount - 1))
    }

    override fun getItemCount(): Int {
        return userSuggestions.size
    }

}
