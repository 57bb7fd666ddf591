/*
 * A link target read from JSON whose path accepts either the path or the link key. It also holds
 * an optional user id and caption.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LinkTo : Serializable {

    @SerializedName("path", alternate = arrayOf("link"))
    var path: String? = null
        private set

    @SerializedName("user_id")
    var userId: Int? = null
        private set

    var caption: String? = null
        private set
}
