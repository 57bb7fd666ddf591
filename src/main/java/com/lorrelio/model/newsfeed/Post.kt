/*
 * Models a newsfeed post, read and written through Gson field names, with its author, text, image
 * data, reply and like collections, and mentions. Posts sort newest first by createdAt.
 */
package com.lorrelio.model.newsfeed

import com.google.gson.annotations.SerializedName
import com.lorrelio.model.Mention
import com.lorrelio.model.Trackable
import com.lorrelio.model.User

class Post : Trackable(), Comparable<Post> {

    /**
     * Compares other against this to reverse createdAt's natural order, so sorting puts larger
     * createdAt values first.
     */
    override fun compareTo(other: Post): Int = other.createdAt.compareTo(this.createdAt)

    @SerializedName("author_id")
    var authorId: Int? = null

    @Transient
    var isExpanded: Boolean = false

    @SerializedName("community_id")
    var communityId: Int? = null

    var author: User? = null

    var body: String? = null

    var title: String? = null

    var image: String? = null

    @SerializedName("image_data")
    var imageData: String? = null

    @SerializedName("image_data_delete")
    var imageDataDelete: Boolean? = null

    @SerializedName("image_url")
    var imageUrl: String? = null
        get() {
            // Uses the links entry only when image_medium_url maps to a non-null value; otherwise
            // it returns the serialized image_url.
            return if (links?.containsKey("image_medium_url") == true && links?.get("image_medium_url") != null) {
                links?.get("image_medium_url")
            } else {
                field
            }
        }
        private set

    private var links: Map<String, String?>? = null

    @SerializedName("replies_count")
    var repliesCount: Int = 0

    @SerializedName("reply_ids")
    var replyIdList: List<Int> = ArrayList()

    @SerializedName("like_ids")
    var likeIdList: List<Int> = ArrayList()

    @SerializedName("replies")
    var replyList: List<Reply> = ArrayList()

    var likes: List<Like> = ArrayList()

    var mentions: List<Mention>? = null
}
