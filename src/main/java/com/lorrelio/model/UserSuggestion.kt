/*
 * UserSuggestion accepts either key for label and mentionName, "name" and "username" as
 * alternates, so both response shapes fill the same fields.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName

class UserSuggestion : RailsObject() {
    @SerializedName(value = "label", alternate = ["name"])
    val label: String? = null

    @SerializedName(value = "mention_name", alternate = ["username"])
    val mentionName: String? = null

    @SerializedName("profile_image_url")
    val profileImageUrl: String? = null

    @SerializedName("display_name")
    val displayName: String? = null
}
