/*
 * Describes one guidance exercise with a heading, hero text, and a hero link with its link type.
 * Every setter is private, so outside code can only read these values.
 */
package com.lorrelio.model.programme

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class GuidanceHelpExercises : Serializable {

    @SerializedName("hero_link")
    var heroLink: String? = null
        private set

    @SerializedName("hero_link_type")
    var heroLinkType: String? = null
        private set

    var heading: String? = null
        private set

    @SerializedName("hero_text")
    var heroText: String? = null
        private set
}
