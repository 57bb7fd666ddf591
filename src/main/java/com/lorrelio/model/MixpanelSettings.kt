/*
 * Holds the Mixpanel project token read from the project_token JSON key.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName

data class MixpanelSettings(
  @SerializedName("project_token") val projectToken: String
)
