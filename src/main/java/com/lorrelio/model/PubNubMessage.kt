package com.lorrelio.model

import com.google.gson.annotations.SerializedName

/**
 * The realtime push for a new message: only the ids, so the message itself is fetched over HTTP.
 */
class PubNubMessage {
    @SerializedName(value = "conversation_id", alternate = ["conversationId"])
    var conversationId: Int? = null

    @SerializedName(value = "message_id", alternate = ["messageId"])
    var messageId: Int? = null
}
