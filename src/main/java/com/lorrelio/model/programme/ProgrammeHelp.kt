/*
 * Describes a programme's help page: its guidance exercises, a page style, a nullable enabled flag
 * and a raw JsonObject content payload. All of these are read-only outside the class.
 */
package com.lorrelio.model.programme

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ProgrammeHelp : Serializable {
    var guidance: GuidanceHelp? = null
        private set

    @SerializedName("page_style")
    var pageStyle: String? = null
        private set

    var content: JsonObject? = null
        private set

    var enabled: Boolean? = null
        private set
}
