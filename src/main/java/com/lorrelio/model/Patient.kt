/*
 * Patient maps a patient record from JSON with Gson and can be passed between Android components
 * as a Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so the two must change together. compareTo orders patients by programme week, then
 * onboarding, then name, then username.
 */
package com.lorrelio.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.lorrelio.utils.DateTimeJsonAdapter
import java.util.Date

class Patient : RailsObject, Comparable<Patient>, Parcelable {
    @SerializedName("username")
    var username: String? = null

    @SerializedName("first_name")
    var firstName: String? = null

    @SerializedName("last_name")
    var lastName: String? = null

    @SerializedName("phone_number")
    var phone: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("program_type")
    var programType: String? = null

    @SerializedName("program_week")
    var programWeek: Int? = null

    @SerializedName("bio")
    var bio: String? = null

    @SerializedName("coach_name")
    var coachName: String? = null

    @SerializedName("has_onboarded")
    var hasOnboarded: Boolean? = null

    @SerializedName("time_zone_offset")
    var timeZoneOffset: Float? = null

    @SerializedName("invitation_sent_at")
    @JsonAdapter(DateTimeJsonAdapter::class)
    var invitationSentAt: Date? = null

    @SerializedName("last_active_at")
    @JsonAdapter(DateTimeJsonAdapter::class)
    var lastActiveAt: Date? = null

    @SerializedName("feature_set")
    var features: HashMap<String, Boolean>? = null

    constructor()

    /**
     * The read order must match writeToParcel field for field. A mismatch would put values in the
     * wrong fields or fail the casts, which then yield null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        username = parcel.readString()
        firstName = parcel.readString()
        lastName = parcel.readString()
        phone = parcel.readString()
        email = parcel.readString()
        programType = parcel.readString()
        programWeek = parcel.readValue(Int::class.java.classLoader) as? Int
        bio = parcel.readString()
        coachName = parcel.readString()
        hasOnboarded = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        timeZoneOffset = parcel.readValue(Float::class.java.classLoader) as? Float
        invitationSentAt = parcel.readValue(Date::class.java.classLoader) as? Date
        lastActiveAt = parcel.readValue(Date::class.java.classLoader) as? Date
        features = parcel.readValue(HashMap::class.java.classLoader) as? HashMap<String, Boolean>
    }

    /**
     * A null programWeek counts as 0. So null against 0 differs by value but compares
     * 0.compareTo(0) = 0, and the later criteria are never reached.
     */
    override fun compareTo(other: Patient): Int =
            if (programWeek != other.programWeek) {
                (programWeek ?: 0).compareTo(other.programWeek ?: 0)
            } else {
                // Onboarded patients sort after the others. Null and false both count as 0, so
                // null against false also returns 0 here.
                if (hasOnboarded != other.hasOnboarded) {
                    (if (hasOnboarded == true) 1 else 0).compareTo(if (other.hasOnboarded == true) 1 else 0)
                } else {
                    if (getName() != other.getName())
                        // Names are compared ignoring case. So "ann lee" against "Ann Lee" returns
                        // 0 and the username tie-break is skipped.
                        getName().compareTo(other.getName(), true)
                    else
                        (username ?: "").compareTo(other.username ?: "", ignoreCase = true)
                }
            }

    fun getName(): String {
        // A missing part shows up as the text "null". A null lastName gives "Ann null", and both
        // null gives "null".
        return if (firstName != null) "$firstName $lastName" else lastName.toString()
    }

    fun getProfileImageUrl(): String? {
        // This prefers the small image URL and falls back to the full one. It returns null when
        // links or both keys are absent.
        return links?.get("profile_image_small_url") ?: links?.get("profile_image_url")
    }

    /**
     * This maps known programType values to display labels. A null or unlisted type gives
     * "Unknown".
     */
    val programmeName: String
        get() = when (programType) {
            "diabetes_prevention" -> "Diabetes Prevention"
            "metabolic" -> "Metabolic"
            "pain_management" -> "Pain Management"
            "emotional_wellness" -> "Emotional Wellness"
            else -> "Unknown"
        }

    /**
     * Gson fills this from a "links" key. It is not written to the parcel, so a copy rebuilt from
     * a Parcel has no links and getProfileImageUrl returns null.
     */
    private var links: Map<String, String>? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(username)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeString(programType)
        parcel.writeValue(programWeek)
        parcel.writeString(bio)
        parcel.writeString(coachName)
        parcel.writeValue(hasOnboarded)
        parcel.writeValue(timeZoneOffset)
        parcel.writeValue(invitationSentAt)
        parcel.writeValue(lastActiveAt)
        parcel.writeValue(features)
    }

    /**
     * The result is true only when the map holds "my_program" mapped to true. A null map or a
     * missing key gives false, never null.
     */
    fun hasProgrammeFeature(): Boolean? {
        return features?.get("my_program") == true
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<Patient> {
        override fun createFromParcel(parcel: Parcel): Patient {
            return Patient(parcel)
        }

        override fun newArray(size: Int): Array<Patient?> {
            return arrayOfNulls(size)
        }
    }
}
