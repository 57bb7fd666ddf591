package com.lorrelio.model

import com.google.gson.annotations.SerializedName

class Message : RailsObject(), Comparable<Message> {
    /**
     * Gson accepts either spelling, since conversations are also posted with "conversationId".
     */
    @SerializedName(value = "conversation_id", alternate = ["conversationId"])
    var conversationId: Int? = null

    var body: String? = null

    @SerializedName("recipient_id")
    var recipientId: Int? = null

    @SerializedName("author_id")
    var authorId: Int? = null

    /**
     * The sender as the server records it; ConversationActivity looks the author up by this id.
     */
    @SerializedName("owner_id")
    var ownerId: Int? = null

    var author: User? = null

    /**
     * Oldest first, so a descending sort puts the newest message at index 0.
     */
    override fun compareTo(other: Message): Int {
        return this.createdAt.compareTo(other.createdAt)
    }
}
