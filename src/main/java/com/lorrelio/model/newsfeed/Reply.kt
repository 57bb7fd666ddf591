/*
 * Models a reply to a post that sorts newest first, like Post. authorId falls back to the embedded
 * author's id when author_id is missing.
 */
package com.lorrelio.model.newsfeed

import com.google.gson.annotations.SerializedName
import com.lorrelio.model.Mention
import com.lorrelio.model.Trackable
import com.lorrelio.model.User

class Reply : Trackable(), Comparable<Reply> {

    /**
     * Comparing other to this reverses createdAt order, so larger values sort first.
     */
    override fun compareTo(other: Reply): Int = other.createdAt.compareTo(this.createdAt)

    @SerializedName("author_id")
    var authorId: Int? = null
        get() = field ?: author?.id

    @SerializedName("post_id")
    var postId: Int? = null

    var author: User? = null

    var body: String? = null

    @SerializedName("like_ids")
    var likeIdList: List<Int> = ArrayList()

    var likeList: List<Like> = ArrayList()

    var mentions: List<Mention>? = null
}
