/*
 * Shows a list of users as rows of avatar, name and divider. RecyclerView creates each Holder in
 * onCreateViewHolder. It then calls onBindViewHolder, which passes bindUser the user at that
 * position and whether it is the final row.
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
import com.lorrelio.model.User

class UserMiniAdapter(private val userList: List<User>) :
    RecyclerView.Adapter<UserMiniAdapter.Holder>() {

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.user_avatar)
        private val name: TextView = itemView.findViewById(R.id.user_name)
        private val divider: View = itemView.findViewById(R.id.user_divider)

        fun bindUser(user: User, isLast: Boolean) {
            // Falls back to the user's name when label is null or empty, so an unset label never
            // leaves the row blank.
            name.text = if (TextUtils.isEmpty(user.label)) user.name else user.label
            AvatarImageFetcher.attachImage(itemView.context, user.profileImageUrl, avatar)
            // Both branches are set on every bind, so a recycled row never keeps the visibility
            // from a different position.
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
        // Only the row at itemCount - 1 gets true; with 4 users that is position 3.
        holder.bindUser(userList[position], (position == itemCount - 1))
    }

    override fun getItemCount(): Int {
        return userList.size
    }

}
