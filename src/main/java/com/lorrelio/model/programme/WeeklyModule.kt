/*
 * Describes one weekly module with display text and a colour. Its start and end weeks keep their
 * initial 0 when the JSON omits them. A private locked flag, false by default, is exposed only as
 * its negation, isUnlocked.
 */
package com.lorrelio.model.programme

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class WeeklyModule : Serializable {
    var id: String? = null
        private set

    var title: String? = null
        private set

    var subtitle: String? = null
        private set

    var colour: String? = null
        private set

    var body: String? = null
        private set

    @SerializedName("start_week")
    var startWeek: Int = 0
        private set

    @SerializedName("end_week")
    var endWeek: Int = 0
        private set


    private var locked: Boolean = false

    val isUnlocked: Boolean
        get() = !locked
}
