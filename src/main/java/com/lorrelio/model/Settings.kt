/*
 * Settings deserializes app configuration from a JSON response, optionally nested under a wrapper
 * key. Unannotated fields map to keys of the same name, such as "regions" and "symptoms".
 */
package com.lorrelio.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.lorrelio.R
import java.io.Serializable

class Settings : Serializable {
    private val regions: Map<String, List<String>>? = null
	val ethnicities: List<String>? = null
    val symptoms: Map<String, List<String>>? = null
    @SerializedName("leaving_questions")
    val leavingQuestions: List<LeavingQuestion>? = null
	@SerializedName("reminders")
	val reminderSettings: ReminderSettings? = null
	@SerializedName("mixpanel")
	val mixpanelSettings: MixpanelSettings? = null
    @SerializedName("help_scout")
    val helpScoutSettings: HelpScoutSettings? = null

    /**
     * This returns region names from the map's keys. The result is a new list, so callers can
     * change it without touching the map, and it is empty when no regions were sent.
     */
    fun getRegions(): List<String> = regions?.keys?.let { ArrayList(it) } ?: emptyList()

    /**
     * An unknown region gives an empty list, not null.
     */
    fun getDistricts(forRegion: String): List<String> =
            regions?.get(forRegion)?.let { ArrayList(it) } ?: emptyList()

    companion object {
		@JvmStatic
		@JvmOverloads
        fun fromJson(context: Context, response: JsonElement, settingsWrapperRes: Int = R.string.settings_wrapper): Settings {
			val wrapperKey = context.getString(settingsWrapperRes)
			return fromJson(response, wrapperKey)
        }

		@JvmStatic
		fun fromJson(response: JsonElement, settingsWrapper: String) : Settings {
			// asJsonObject throws if the response is not a JSON object.
			var settings : JsonObject = response.asJsonObject
			// An empty wrapper key means the settings sit at the top level
			if (settingsWrapper.isNotEmpty()) {
				settings = settings.getAsJsonObject(settingsWrapper)
			}
			return Gson().fromJson(settings, Settings::class.java)
		}
	}
}
