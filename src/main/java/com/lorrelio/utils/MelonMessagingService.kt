/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed device token is passed to Api so the
 * device session is updated. An incoming message is used only when it has a notification payload
 * and no "data" key. Its "custom_data" JSON string is then parsed into a map and passed to
 * parseData. parseData shows a notification that opens the splash path with the url and
 * notification_batch extras, but only when those two values and a type value are all present.
 * After that it calls onResume on the NotificationManager instance.
 */
package com.lorrelio.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.TaskStackBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.lorrelio.R
import com.lorrelio.manager.NotificationManager
import com.lorrelio.network.Api

class MelonMessagingService: FirebaseMessagingService(){

    companion object {
        private const val TAG = "MelonMessagingService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "Firebase device registration token refreshed")

        Api.updateDeviceSessionFirebaseDeviceToken(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(TAG, "FCM Message Id: ${remoteMessage.messageId}")
        Log.i(TAG, "FCM Notification Message: ${remoteMessage.notification}")
        Log.i(TAG, "FCM Data Message: ${remoteMessage.data}")
        // Messages that carry only data and no notification payload are dropped here.
        if (remoteMessage.notification == null) {
            Log.i(TAG, "getNotification() returns null")
            return
        }
        // A "data" key marks the older message format, which is ignored.
        if (remoteMessage.data.containsKey("data")) {
            Log.i(TAG, "old parse push message")
            return;
        }
        try {
            val customDataJson = remoteMessage.data["custom_data"]
            // A missing "custom_data" makes fromJson return null, and an empty map is used
            // instead. Malformed JSON ends in the empty catch, so no notification is shown and
            // parseData is not called.
            val customData = Gson().fromJson<HashMap<String, Any?>>(customDataJson, object : TypeToken<HashMap<String?, Any?>?>() {}.type)
            parseData(
                this,
                remoteMessage.notification?.title,
                remoteMessage.notification?.body,
                customData ?: hashMapOf()
            )
        } catch (jsonSyntaxException: JsonSyntaxException) {

        }
    }

    private fun parseData(context: Context, title: String?, message: String?, data: Map<String, Any?>) {
        Log.i(
            TAG,
            "title = $title"
        )
        Log.i(
            TAG,
            "message = $message"
        )
        Log.i(
            TAG,
            "data = $data"
        )
        val url = data["url"] as String?
        val notificationBatch = data["notification_batch"] as String?
        var resourceType: String? = data["notification_type"] as String?
        if (resourceType == null) {
            resourceType = data["resource_type"] as String?
        }
        if (url != null && notificationBatch != null && resourceType != null) {
            val intent = IntentUtils.getIntent(context, R.string.splash_path)
            val builder = TaskStackBuilder.create(context)

            intent.putExtra(
                "url",
                url
            )
            intent.putExtra(
                "notification_batch",
                notificationBatch
            )

            builder.addNextIntent(intent)

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // newest extras are used. FLAG_IMMUTABLE is added only on API 23 and above, where it
            // exists.
            val pendingIntent = builder.getPendingIntent(
                0, PendingIntent.FLAG_CANCEL_CURRENT
                        or if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 0 else PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent == null) {
                return
            }

            // This intent has only an action, so the broadcast goes to whatever receiver is
            // registered for that action string.
            val deleteIntent: Intent = Intent()
            deleteIntent.setAction("com.lorrelio.NOTIFICATION_DELETE")

            // FLAG_ONE_SHOT lets this broadcast be sent only once.
            val deletePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                deleteIntent,
                PendingIntent.FLAG_ONE_SHOT
                        or if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 0 else PendingIntent.FLAG_IMMUTABLE
            )

            NotificationUtils.showNotificationMessage(context, title, message, pendingIntent, deletePendingIntent)
        }

        // This runs whenever parseData is called, even when no notification was shown.
        NotificationManager.getInstance(context).onResume()
    }
}
