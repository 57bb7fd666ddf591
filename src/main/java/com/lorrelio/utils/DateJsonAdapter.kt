package com.lorrelio.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateJsonAdapter : TypeAdapter<Date>() {
    /**
     * Date only, as Rails writes a date column, e.g. "1980-02-01".
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun write(out: JsonWriter, value: Date?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(dateFormat.format(value))
        }
    }

    override fun read(reader: JsonReader): Date? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        try {
            // A failed parse yields null and leaves the reader past the value.
            return dateFormat.parse(reader.nextString())
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }
}
