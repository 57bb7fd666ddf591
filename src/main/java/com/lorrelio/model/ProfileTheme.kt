/*
 * ProfileTheme holds a theme image read by Gson. Both accessors report false instead of null when
 * their field is unset.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName

class ProfileTheme : RailsObject() {
    @Transient private var addNew: Boolean? = null

    @SerializedName("image_data")
    var imageData: String? = null

    @SerializedName("image_url")
    val imageUrl: String? = null
    private var isRepeat: Boolean? = null

    fun isRepeat(): Boolean? = isRepeat ?: false

    fun setAddNew(addNew: Boolean?) {
        this.addNew = addNew
    }

    fun getAddNew(): Boolean? = addNew ?: false
}
