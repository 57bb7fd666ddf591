/*
 * Date helpers that truncate dates to local midnight, compare them by calendar day and format them
 * as fixed, relative or friendly strings. Day checks such as isToday compare truncated Dates with
 * ==, which works because both sides are midnight in the same default time zone. The US or
 * day-first pattern follows the device's date order. Patterns use Locale.US, so month and weekday
 * names are always English.
 */
package com.lorrelio.extensions

import android.text.format.DateFormat
import com.lorrelio.LorreLioApplication
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun showInUsDateFormat(): Boolean {
    // The first char of the locale's date order; 'M' means month-first, as in US dates.
    return DateFormat.getDateFormatOrder(LorreLioApplication.context)[0] == 'M'
}

fun today(): Date {
    val date: Calendar = Calendar.getInstance()
    date.set(Calendar.HOUR_OF_DAY, 0)
    date.set(Calendar.MINUTE, 0)
    date.set(Calendar.SECOND, 0)
    date.set(Calendar.MILLISECOND, 0)
    return date.time
}

/**
 * Returns a new Calendar at this date's local midnight; the receiver is not changed.
 */
fun Date.getDatePart(): Calendar {
    val date: Calendar = Calendar.getInstance()
    date.time = this
    date.set(Calendar.HOUR_OF_DAY, 0)
    date.set(Calendar.MINUTE, 0)
    date.set(Calendar.SECOND, 0)
    date.set(Calendar.MILLISECOND, 0)
    return date
}

fun Date.previousDay(): Date {
    val previousDay = this.getDatePart()
    previousDay.add(Calendar.DATE, -1)
    return previousDay.getTime()
}

fun Date.nextDay(): Date {
    val nextDay = this.getDatePart()
    nextDay.add(Calendar.DATE, 1)
    return nextDay.getTime()
}

fun Date.isToday(): Boolean {
    return this.getDatePart().time == today()
}

fun Date.isTomorrow(): Boolean {
    return this.getDatePart().time == today().nextDay()
}

fun Date.isYesterday(): Boolean {
    return this.getDatePart().time == today().previousDay()
}

// Returns the year representation of the date
fun Date.year(): Int {
    return this.getDatePart().get(Calendar.YEAR)
}

fun Date.isCurrentYear(): Boolean {
    return this.getDatePart().time.year() == today().year()
}

/**
 * Future dates return only the clock time. Months come from 30-day blocks and days from
 * calendar-day boundaries, so 23:50 yesterday seen at 00:05 gives "1 day ago", not minutes.
 */
fun Date.timeAgo(abbreviated: Boolean): String {
    val nowDate = Calendar.getInstance()
    val thenDate = Calendar.getInstance()
    thenDate.time = this

    if (thenDate > nowDate) {
        return this.timeAsString()
    }

    val monthsAgo = monthsBetween(thenDate.time, nowDate.time)

    val daysAgo = daysBetween(thenDate.time, nowDate.time)
    val minutesAgo = minutesBetween(thenDate.time, nowDate.time)
    val hoursAgo: Int = minutesAgo / 60

    // The suffix " ago" and the plural "s" are added only in the non-abbreviated form; 3 months
    // gives "3m" or "3 months ago".
    if (monthsAgo > 0) {
        return "$monthsAgo" + if (abbreviated) "m" else " month" + (if (monthsAgo == 1) "" else "s") + " ago"
    } else if (daysAgo == 0) {
        // Over 60 minutes shows whole hours: 90 minutes gives "1h" or "1 hour ago". Exactly 60
        // minutes falls through to minutes.
        if (minutesAgo > 60) {
            return "$hoursAgo" + if (abbreviated) "h" else " hour" + (if (hoursAgo == 1) "" else "s") + " ago"
        } else {
            val secondsAgo: Int = secondsBetween(thenDate.time, nowDate.time)
            // Up to 10 s reads "just now", up to 30 s "few seconds ago", and up to 60 s the exact
            // count, for example "45 seconds ago".
            if (secondsAgo <= 10) {
                return if (abbreviated) "${secondsAgo}s" else "just now"
            } else if (secondsAgo <= 30) {
                return if (abbreviated) "${secondsAgo}s" else "few seconds ago"
            } else if (secondsAgo <= 60) {
                return "$secondsAgo" + if (abbreviated) "s" else " seconds ago"
            }
            return "$minutesAgo" + if (abbreviated) "m" else " minute" + (if (minutesAgo == 1) "" else "s") + " ago"
        }
    } else {
        return "$daysAgo" + if (abbreviated) "d" else " day" + (if (daysAgo == 1) "" else "s") + " ago"
    }
}

fun secondsBetween(from: Date, to: Date): Int {
    // Integer division truncates toward zero, so 1999 ms gives 1.
    return ((to.time - from.time) / 1000).toInt()
}

fun minutesBetween(from: Date, to: Date): Int {
    return (((to.time - from.time) / 1000) / 60).toInt()
}

/**
 * Counts midnights crossed by stepping start forward one day at a time, so 23:00 Monday to 01:00
 * Tuesday gives 1. When start is on or after end, the result is 0.
 */
fun daysBetween(startDate: Date, endDate: Date): Int {
    val start = startDate.getDatePart()
    val end = endDate.getDatePart()
    var daysBetween = 0
    while (start.before(end)) {
        start.add(Calendar.DATE, 1)
        daysBetween++
    }
    return daysBetween
}

fun monthsBetween(from: Date, to: Date): Int {
    // Approximates a month as 30 whole days, so a 59-day gap gives 1.
    return ((((to.time - from.time) / 1000) / 60 / 60 / 24) / 30).toInt()
}

fun Date.dateAsString(): String {
    var simpleDateFormat = SimpleDateFormat(if (showInUsDateFormat()) "EEE, MMM d" else "EEE, d MMM", Locale.US)
    var date = simpleDateFormat.format(this)
    // The year is appended only for dates outside the current year.
    return if (this.isCurrentYear()) date else "$date ${this.year()}"
}

fun Date.timeAsString(): String {
    var simpleDateFormat = SimpleDateFormat("h:mm a", Locale.US)
    return simpleDateFormat.format(this)
}

fun Date.meetingTimeAsString(): String {
    var simpleDateFormat = SimpleDateFormat("EEE, h:mm a", Locale.US)
    return simpleDateFormat.format(this)
}

/**
 * Relative words come first. Past years drop the weekday, future years keep it, and
 * showPastDayOfWeek picks the form for the rest of this year.
 */
fun Date.dateAsChattyString(showPastDayOfWeek: Boolean = true): String {
    if (this.isTomorrow()) return "Tomorrow"

    if (this.isToday()) return "Today"

    if (this.isYesterday()) return "Yesterday"

    val today = today()

    if (this.year() < today.year()) {
        var simpleDateFormat = SimpleDateFormat(if (showInUsDateFormat()) "MMM d yyyy" else "d MMM yyyy", Locale.US)
        return simpleDateFormat.format(this)
    }

    if (this.year() > today.year()) {
        var simpleDateFormat = SimpleDateFormat(if (showInUsDateFormat()) "EEE, MMM d yyyy" else "EEE, d MMM yyyy", Locale.US)
        return simpleDateFormat.format(this)
    }

    if (showPastDayOfWeek) {
        var simpleDateFormat = SimpleDateFormat(if (showInUsDateFormat()) "EEE, MMM d" else "EEE, d MMM", Locale.US)
        return simpleDateFormat.format(this)
    } else {
        var simpleDateFormat = SimpleDateFormat(if (showInUsDateFormat()) "MMM d" else "d MMM", Locale.US)
        return simpleDateFormat.format(this)
    }
}

fun Date.dateAndTimeAsChattyString(): String {
    val nowDate = Calendar.getInstance()

    // Ensure the date is before now
    if (this <= nowDate.time) {
        val daysAgo = daysBetween(this, nowDate.time)
        if (daysAgo == 0) {
            return this.timeAgo(false)
        }
        if (daysAgo == 1) {
            return "Yesterday, "+ this.timeAsString()
        }
        // Gaps of 2 to 7 days show the weekday name, for example "Tue, 3:15 PM".
        if (daysAgo <= 7) {
            return SimpleDateFormat("EEE", Locale.US).format(this) + ", " + this.timeAsString()
        }
    }

    return "${this.dateAsChattyString(false)}, ${this.timeAsString()}"
}

/**
 * Java-facing wrappers under distinct JvmNames.
 */
@JvmName("dateAsStringOf") fun dateAsString(date: Date) = date.dateAsString()
@JvmName("timeAsStringOf") fun timeAsString(date: Date) = date.timeAsString()
@JvmName("meetingTimeAsStringOf") fun meetingTimeAsString(date: Date) = date.meetingTimeAsString()
@JvmName("dateAndTimeAsChattyStringOf") fun dateAndTimeAsChattyString(date: Date) = date.dateAndTimeAsChattyString()
