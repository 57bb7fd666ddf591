/*
 * Converts a Date to and from a 24-hour "k:mm" string in JSON, passing nulls through.
 */
package com.lorrelio.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Time24HourJsonAdapter : TypeAdapter<Date>() {
    /**
     * With `k`, hours run from 1 to 24, so 13:05 writes as "13:05" but half past midnight writes
     * as "24:30".
     */
    private val timeFormat = SimpleDateFormat("k:mm", Locale.US)

    override fun write(out: JsonWriter, value: Date?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(timeFormat.format(value))
        }
    }

    override fun read(reader: JsonReader): Date? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        try {
            // The parsed Date carries only the time of day, on the formatter's default date.
            // Unparseable text prints a stack trace and returns null.
            return timeFormat.parse(reader.nextString())
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }

    }
}
