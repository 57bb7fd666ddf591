/*
 * Caches a list of notifications and an unread count in one process-wide instance. onResume and
 * markNotificationsAsRead each lead to a fetch through Api. On success, the callback replaces both
 * cached values and posts a NotificationCountEvent on the default EventBus. On failure, it shows
 * the error text in a long Toast. clear resets the cache to an empty list and zero without posting
 * an event.
 */
package com.lorrelio.manager

import android.content.Context
import android.widget.Toast
import com.lorrelio.event.NotificationCountEvent
import com.lorrelio.model.Notification
import com.lorrelio.network.Api
import de.greenrobot.event.EventBus

class NotificationManager private constructor(private val context: Context) {

    var unreadCount = 0
        private set
    var notifications: List<Notification>? = null
        private set

    fun onResume() {
        requestNotifications()
    }

    fun clear() {
        notifications = ArrayList()
        unreadCount = 0
    }

    private fun requestNotifications() {
        Api.requestNotifications(context, { notifications, unreadCount ->
            this.notifications = notifications
            this.unreadCount = unreadCount
            EventBus.getDefault().post(NotificationCountEvent(unreadCount))
        },
                { errorString -> Toast.makeText(context, errorString, Toast.LENGTH_LONG).show() })
    }

    fun markNotificationsAsRead() {
        // The refetch runs only from the success callback, and no failure callback is passed here.
        Api.markNotificationsAsRead(context, { requestNotifications() })
    }

    companion object {

        private var mInstance: NotificationManager? = null

        fun getInstance(context: Context): NotificationManager {
            if (mInstance == null) {
                // Storing the application context rather than the caller's keeps this long-lived
                // instance from holding on to an Activity.
                mInstance = NotificationManager(context.applicationContext)
            }
            return mInstance!!
        }
    }
}
