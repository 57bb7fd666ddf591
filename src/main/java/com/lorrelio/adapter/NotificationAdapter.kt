/*
 * Lists notifications, each with an icon, a message, a time and a deep link that opens on tap.
 * setNotifications replaces the whole list and redraws every row. Holder.bindNotification fills
 * the views and colours unread rows differently from read ones. It also keeps the Notification so
 * that onClick can turn its url into an Intent through DeepLink.
 */
package com.lorrelio.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorrelio.R
import com.lorrelio.extensions.dateAndTimeAsChattyString
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.Notification
import com.lorrelio.utils.DeepLink

class NotificationAdapter(
        private var notificationList: List<Notification>?,
        private var activity: Activity
) : RecyclerView.Adapter<NotificationAdapter.Holder>() {

    fun setNotifications(notificationList: List<Notification>?) {
        this.notificationList = notificationList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(inflater.inflate(R.layout.notification_mini_view, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        // isLast is true only for the final index. For example, with 3 items only pos 2 hides its
        // divider.
        holder.bindNotification(
                notificationList?.get(pos),
                isLast = pos == (notificationList?.size ?: 0) - 1
        )
    }

    override fun getItemCount(): Int = notificationList?.size ?: 0

    inner class Holder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val cellBackground: View = itemView.findViewById(R.id.cell_background)

        private val avatar: ImageView = itemView.findViewById(R.id.author_notification_avatar)

        private val message: TextView = itemView.findViewById(R.id.message_notification)
        private val time: TextView = itemView.findViewById(R.id.time_notification)

        private val divider: View = itemView.findViewById(R.id.divider)

        private var notification: Notification? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bindNotification(notification: Notification?, isLast: Boolean) {
            val context: Context = itemView.context

            // A null notification leaves the avatar, text and colours as they were, but the stored
            // notification is still cleared below.
            notification?.let {

                AvatarImageFetcher.attachImage(context, it.iconUrl, avatar)

                message.text = it.message
                time.text = it.createdAt.dateAndTimeAsChattyString()

                // An unviewed notification (viewedAt null) gets the primary background with a
                // white divider, and a viewed one gets a white background with a grey divider.
                // Both branches set both colours, so a recycled row does not keep its old state.
                if (it.viewedAt == null) {
                    cellBackground.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.primary)
                    )
                    divider.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.white)
                    )
                } else {
                    cellBackground.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.white)
                    )
                    divider.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.grey_background)
                    )
                }
            }
            divider.visibility = if (isLast) View.GONE else View.VISIBLE

            // Stored last, so onClick uses whatever this bind set. A null value makes the tap do
            // nothing.
            this.notification = notification
        }

        /**
         * Returns null when there is no notification, when the url is null, or when
         * DeepLink.fromURL returns null.
         */
        private fun getIntent(notification: Notification?): Intent? = notification?.url?.let { DeepLink.fromURL(it) }


        override fun onClick(v: View) {
            val context = itemView.context

            getIntent(notification)?.let {
                context.startActivity(it)
            }
        }

    }
}
