/*
 * Serializable survey prompt: message, url and a button label read from JSON key
 * answer_button_label.
 */
package com.lorrelio.model.survey

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SurveyNag: Serializable {
    @SerializedName("answer_button_label")
    var answerButtonLabel: String? = null

    var message: String? = null
    var url: String? = null
}
