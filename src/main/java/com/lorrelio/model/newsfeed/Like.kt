/*
 * Models a like as parsed by Gson, accepting two spellings of the liked item's type and id, plus
 * either author_id or user_id and either author or user. Each public getter reads its primary
 * field and falls back to the alternate one. The type and id setters write both fields, so either
 * read path sees the new value.
 */
package com.lorrelio.model.newsfeed

import com.google.gson.annotations.SerializedName
import com.lorrelio.model.Trackable
import com.lorrelio.model.User

class Like : Trackable() {

    @SerializedName("likable_type")
    private var likableType: String? = null

    @SerializedName("likeable_type")
    private var likeableType: String? = null

    fun getLikeableType(): String? = likeableType ?: likableType

    fun setLikeableType(likeableType: String) {
        this.likeableType = likeableType
        likableType = likeableType
    }

    @SerializedName("likeable_id")
    var likeableId: Int? = null
        get() = field ?: likableId
        set(value) {
            field = value
            likableId = value
        }

    @SerializedName("likable_id")
    private var likableId: Int? = null

    @SerializedName("author_id")
    var authorId: Int? = null
        get() = field ?: userId

    @SerializedName("user_id")
    private var userId: Int? = null

    var author: User? = null
        get() = field ?: user

    private var user: User? = null

    var kind: String? = null
}
