/*
 * Reacts to system clock or time zone changes by sending the device's current UTC offset to the
 * server for the cached user. It skips the request when no user is cached or when the offset is
 * unchanged.
 */
package com.lorrelio.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorrelio.network.Api
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeZoneUtils : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != null && (intent.action == Intent.ACTION_TIME_CHANGED || intent.action == Intent.ACTION_TIMEZONE_CHANGED)) updateTimeZone(context)
    }

    companion object {

        fun timeZoneOffsetToString(timeZoneOffset: Float?): String {
            // The offset is written in decimal hours with its sign, e.g. 5.5 becomes "+5.50" and -5
            // "-5.00", not minutes.
            return if (timeZoneOffset == null) "" else String.format(Locale.US, "%+.2f", timeZoneOffset)
        }

        fun updateTimeZone(context: Context) {
            val user = UserSingleton.instance.user ?: return

            val now = TimeZone.getDefault()
            // Gives hours as a float, including daylight saving at this moment; for example,
            // 19,800,000 ms / 3,600,000 = 5.5.
            val timeZoneOffset = now.getOffset(Date().time) / ONE_HOUR_MILLIS
            // On completion, the server's returned user replaces the cached one.
            if (user.timeZoneOffset != timeZoneOffset) {
                Api.requestUpdateTimeZone(
                    context,
                    user.id!!,
                    now.id,
                    timeZoneOffset
                , onComplete = { UserSingleton.instance.user = it })
            }
        }

        /**
         * A float constant, so the division keeps fractional hours.
         */
        private const val ONE_HOUR_MILLIS = 1000 * 60 * 60f
    }
}
