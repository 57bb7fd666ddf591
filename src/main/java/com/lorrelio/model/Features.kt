/*
 * Feature flags read from JSON by Gson. Each flag is nullable, so a key missing from the payload
 * reads as null rather than false.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Features : Serializable {
    @SerializedName("melon_home")
    var melonHome: Boolean? = null
        private set
    @SerializedName("my_program_redesign")
    var myProgramRedesign: Boolean? = null
        private set
    @SerializedName("new_surveys")
    var newSurveys: Boolean? = null
        private set
    @SerializedName("share_story_during_onboarding")
    var shareStoryDuringOnboarding: Boolean? = null
        private set

}
