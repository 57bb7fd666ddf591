package com.lorrelio.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.lorrelio.utils.DateTimeJsonAdapter
import java.util.Date

/**
 * An in-app notification. It is unread while viewedAt is null; url is a deep link.
 */
class Notification : RailsObject() {
    @SerializedName("icon_url")
    var iconUrl: String? = null

    var message: String? = null

    @JsonAdapter(DateTimeJsonAdapter::class)
    @SerializedName("viewed_at")
    var viewedAt: Date? = null

    var url: String? = null
}
