/*
 * An activity entry mapped by Gson, holding a message, a like kind, the tracked object's id and
 * type, and an optional post.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName
import com.lorrelio.model.newsfeed.Post

class Action : RailsObject(), Comparable<Action> {
    var message: String? = null
    var description: String? = null
    @SerializedName("like_kind")
    var likeKind: String? = null
    @SerializedName("trackable_id")
    var trackableId: Int? = null
    @SerializedName("trackable_type")
    var trackableType: String? = null
    var post: Post? = null

    /**
     * The operands are swapped, so sorting puts newer createdAt values first.
     */
    override fun compareTo(other: Action): Int {
        return other.createdAt.compareTo(this.createdAt)
    }
}
