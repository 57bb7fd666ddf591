/*
 * Notification helpers. One posts a system notification for a message received while the app is in
 * use. The other turns a server JSON response into notification models plus a count of unviewed
 * ones. The posting path registers one channel on Android 8 and above and builds an
 * auto-cancelling notification that expands to the full message. It posts the notification under
 * an id taken from the current time.
 */
package com.lorrelio.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.lorrelio.R

import java.util.Date

object NotificationUtils {

    /**
     * The title may be null, but a null or empty message posts nothing.
     */
    fun showNotificationMessage(
        context: Context,
        title: String?,
        message: String?,
        pendingIntent: PendingIntent?,
        deleteIntent: PendingIntent?
    ) {
        // If the message is empty don't display a notification.
        if (TextUtils.isEmpty(message)) {
            return
        }

        // Setup Notification Manager
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder: Notification.Builder
        // Build a channel if running on API 26 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "foreground_channel", "Foreground notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            channel.description =
                "Notifications that are received while the app is being used."

            // Registering an existing channel id again updates its name and description, so
            // repeating this on every message keeps a single channel.
            notificationManager.createNotificationChannel(channel)

            builder = Notification.Builder(context, "foreground_channel")
        } else {
            // Versions below Android 8 have no channels, so the builder without a channel id is
            // used.
            builder = Notification.Builder(context)
        }

        builder.setSmallIcon(R.drawable.logo_white)

        builder.setColor(ContextCompat.getColor(context, R.color.mn_green))

        builder.setTicker(message)

        builder.setWhen(0)

        builder.setAutoCancel(true)

        builder.setContentTitle(title)

        // Executed when the notification is clicked.
        builder.setContentIntent(pendingIntent)

        // When the notification is cleared
        builder.setDeleteIntent(deleteIntent)

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // Set the notification to expand when long pressed and to show the full message.
        builder.setStyle(Notification.BigTextStyle().bigText(message))

        builder.setContentText(message)

        val notification = builder.build()

        notification.flags = Notification.FLAG_AUTO_CANCEL

        // The id is the current time in whole seconds, reduced modulo Int.MAX_VALUE to fit an Int.
        // For example, 5,000,000,000,000 ms gives 5,000,000,000 s, which becomes 705,032,706. Two
        // messages in the same second share an id, so the second replaces the first.
        notificationManager.notify(
            ((Date().time / 1000L) % Integer.MAX_VALUE).toInt(),
            notification
        )

    }


    /**
     * Gson deserialises each element of the notifications array into the model, and entries with a
     * null viewedAt count as unviewed. Three entries with one viewed give a list of 3 and a count
     * of 2. A missing array gives an empty list and 0.
     */
    fun fromJson(response: JsonElement): Pair<List<com.lorrelio.model.Notification>, Int> {
        val notifications = mutableListOf<com.lorrelio.model.Notification>()
        var unviewedAmount = 0

        val responseObj = response.asJsonObject
        val gson = Gson()

        val notificationsJson = responseObj.getAsJsonArray("notifications")
        if (notificationsJson != null) {
            for (i in 0 until notificationsJson.size()) {
                val notification = gson.fromJson(notificationsJson[i], com.lorrelio.model.Notification::class.java)
                notifications.add(notification)
                if (notification.viewedAt == null) {
                    unviewedAmount++
                }
            }
        }

        return Pair(notifications, unviewedAmount)

    }
}
