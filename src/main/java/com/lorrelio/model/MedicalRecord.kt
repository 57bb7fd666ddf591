/*
 * A medical document record. The constructor takes notes, a file name and document data, while
 * name, updatedAt and a private links map come from JSON. documentUrl reads the document_url entry
 * from links and makes a relative value absolute by prefixing the base_server_url string resource.
 */
package com.lorrelio.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.utils.DateTimeJsonAdapter
import java.util.Date
import java.util.HashMap

class MedicalRecord(
        val notes: String? = null,
        @SerializedName("filename", alternate = arrayOf("document_file_name"))
        val filename: String? = null,
        @SerializedName("document_data")
        val documentData: String? = null
) : RailsObject() {

    var name: String? = null
        get() = field
    @JsonAdapter(DateTimeJsonAdapter::class)
    @SerializedName("updated_at")
    var updatedAt: Date? = null
        private set
    val documentUrl: String?
        get() {
            var url: String? = null
            // Any value starting with http, including https, is kept unchanged; for example,
            // /docs/1 becomes the base URL followed by /docs/1.
            if (links != null && links!!.containsKey("document_url")) {
                url = links!!["document_url"]
                // Relative paths are resolved against the server base URL
                if (url != null && !url.startsWith("http")) {
                    url = LorreLioApplication.context.getString(R.string.base_server_url) + url
                }
            }
            return url
        }
    /**
     * When this map is null or has no document_url entry, documentUrl returns null.
     */
    private var links: HashMap<String, String>? = null

}
