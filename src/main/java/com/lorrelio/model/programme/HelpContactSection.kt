/*
 * Groups help contacts under a header and footer, which map from the heading and helper_text JSON
 * keys.
 */
package com.lorrelio.model.programme

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class HelpContactSection : Serializable {

    @SerializedName("heading")
    var header: String? = null

    @SerializedName("helper_text")
    var footer: String? = null

    var contacts: List<HelpContact>? = null
}
