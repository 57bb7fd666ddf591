/*
 * Gson adapter that writes and reads Date values as timestamps with a colon in the zone offset, a
 * form that SimpleDateFormat's Z pattern neither emits nor parses. Writing inserts the colon after
 * formatting, and reading removes it before parsing, so both directions share the single
 * dateFormat instance.
 */
package com.lorrelio.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateTimeJsonAdapter : TypeAdapter<Date>() {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    //2018-01-11T09:14:12.163-05:00

    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: Date?) {
        // A null Date is written as the current time, not as JSON null.
        val formattedDate = dateFormat.format(value ?: Date())
        // Insert a colon into the zone offset (-0500 -> -05:00)
        val rectificationIndex = formattedDate.length - 2
        val correctedDate = "${formattedDate.substring(0, rectificationIndex)}:${formattedDate.substring(rectificationIndex)}"

        out.value(correctedDate)
    }

    @Throws(IOException::class)
    override fun read(`in`: JsonReader): Date? {
        if (`in`.peek() == JsonToken.NULL) {
            `in`.nextNull()
            return null
        } else {
            val timestampStr = `in`.nextString()

            //fix timestampStr since it is proper ISO 8601
            val timestampParts = timestampStr.split(":").toTypedArray()
            // Rejoins every colon-separated part except the last with colons, which drops only the
            // offset colon: "2018-01-11T09:14:12.163-05:00" becomes
            // "2018-01-11T09:14:12.163-0500".
            val builder = StringBuilder(timestampParts[0])
            for (i in 1 until timestampParts.size - 1) {
                builder.append(":")
                builder.append(timestampParts[i])
            }
            builder.append(timestampParts[timestampParts.size - 1])

            try {
                // Unparseable text is logged and gives null, the same result as a JSON null.
                return dateFormat.parse(builder.toString())
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return null
    }
}
