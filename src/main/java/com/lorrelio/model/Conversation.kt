/*
 * A conversation read by Gson, with a heading, a pubnub channel, direct messages, a partner and
 * member ids. lastMessage is recomputed on every read from directMessages and overwrites any
 * deserialised value. It returns null when the list is empty. Ordering puts conversations without
 * messages first, then the rest by latest message, newest first.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName

class Conversation : Trackable(), Comparable<Conversation> {
    var heading: String? = null
    @SerializedName("pubnub_channel")
    var pubnubChannel: String? = null

    @SerializedName("direct_messages")
    var directMessages: MutableList<Message> = ArrayList()

    @SerializedName("last_message")
    var lastMessage: Message? = null
        get() {
            if (directMessages.isEmpty()) {
                return null
            }

            var lastDate = directMessages[0].createdAt
            field = directMessages[0]
            // Only strictly later dates replace the current pick, so ties keep the earlier-listed
            // message; for example, dates 3, 5, 5 return the first 5.
            for (message in directMessages) {
                if (message.createdAt.after(lastDate)) {
                    lastDate = message.createdAt
                    field = message
                }
            }

            return field
        }

    var partner: User? = null

    @SerializedName("user_ids")
    var userIds: List<Int> = ArrayList()
    @SerializedName("latest_message_ids")
    var latestMessageIds: List<Int> = ArrayList()

    override fun compareTo(other: Conversation): Int {
        val lastMessageOther = other.lastMessage
        val lastMessage = this.lastMessage

        return when {
            (lastMessageOther != null && lastMessage != null) ->
                lastMessageOther.createdAt.compareTo(lastMessage.createdAt)
            (lastMessageOther != null) -> -1
            (lastMessage != null) -> 1
            else -> 0
        }
    }
}
