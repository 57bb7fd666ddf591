/*
 * Converts a Date to and from a 12-hour time string such as "1:05PM" in JSON, passing nulls
 * through.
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

class TimeJsonAdapter : TypeAdapter<Date>() {
    /**
     * Locale.US fixes the AM/PM markers, so "1:05PM" parses regardless of the device language.
     */
    private val timeFormat = SimpleDateFormat("h:mmaa", Locale.US)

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
            // Unparseable text, such as "13:05" with no marker, prints a stack trace and returns
            // null.
            return timeFormat.parse(reader.nextString())
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }

    }
}
