/*
 * ReminderSettings holds the reminder frequency and reminder type choices that Settings reads from
 * the "reminders" key.
 */
package com.lorrelio.model

import com.google.gson.annotations.SerializedName
import com.lorrelio.model.programme.TagOptionEntry
import java.io.Serializable

class ReminderSettings : Serializable {
    @SerializedName("frequency_options")
    val frequencyOptions: List<FrequencyOption>? = null

    @SerializedName("reminder_type_options")
    val reminderTypeOptions: List<TagOptionEntry>? = null
}
