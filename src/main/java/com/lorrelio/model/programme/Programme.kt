/*
 * Holds a programme as parsed from JSON: partner logo and website, weekly modules, help settings,
 * a duration, and a raw content payload kept as an untyped JsonObject. Setters are private, so
 * callers only read these values.
 */
package com.lorrelio.model.programme

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Programme : Serializable {

    @SerializedName("partner_logo")
    var partnerLogo: String? = null
        private set

    @SerializedName("partner_website_url")
    var partnerWebsiteUrl: String? = null
        private set

    var content: JsonObject? = null
        private set

    @SerializedName("weekly_modules")
    var weeklyModules: List<WeeklyModule>? = null
        private set

    @SerializedName("help")
    var programmeHelp: ProgrammeHelp? = null
        private set

    var duration: Int? = null
        private set
}
