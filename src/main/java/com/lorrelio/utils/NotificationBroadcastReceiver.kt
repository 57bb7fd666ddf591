package com.lorrelio.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorrelio.manager.NotificationManager

/**
 * Receives the broadcast sent when the user dismisses a push notification, and refreshes the
 * in-app notifications so the unread count stays current.
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == IntentUtils.Action.NOTIFICATION_DELETE_ACTION) {
            NotificationManager.getInstance(context).onResume()
        }
    }
}
