/*
 * A meeting between a requesting user and a requested user, read by Gson, with dates parsed by
 * DateTimeJsonAdapter. Several fields mirror each other. meetingDate falls back to meetingAt, and
 * setting meetingDate writes both. Setting nurseId also sets requestedUserId, and sessionId falls
 * back to tokboxSession. Meetings sort by meetingDate, earliest first.
 */
package com.lorrelio.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.lorrelio.utils.DateTimeJsonAdapter
import java.util.Date

class Meeting : RailsObject(), Comparable<Meeting> {
    var notes: String? = null
    @SerializedName("requesting_user_id")
    var requestingUserId: Int? = null
    @SerializedName("requested_user_id")
    var requestedUserId: Int? = null
    @SerializedName("is_confirmed")
    var isConfirmed: Boolean = false
    @JsonAdapter(DateTimeJsonAdapter::class)
    @SerializedName("meeting_at")
    var meetingAt: Date? = null
        private set
    @JsonAdapter(DateTimeJsonAdapter::class)
    @SerializedName("meeting_date")
    var meetingDate: Date? = null
        get() {
            // The fallback is stored in the backing field, so later reads return it without
            // checking meetingAt again.
            if (field == null) {
                if (meetingAt != null) {
                    field = meetingAt
                }
            }
            return field
        }
        set(value) {
            this.meetingAt = value
            field = value
        }
    @SerializedName("nurse_id")
    var nurseId: Int? = null
        set(value) {
            this.requestedUserId = value
            field = value
        }
    var nurse: User? = null
    @SerializedName("tokbox_session")
    var tokboxSession: String? = null
    @SerializedName("tokbox_token")
    var tokboxToken: String? = null
        private set
    @SerializedName("session_id")
    var sessionId: String? = null
        get() {
            if (field == null) {
                if (tokboxSession != null) {
                    field = tokboxSession
                }
            }
            return field
        }
    var key: String? = null
    var requester: User? = null
    override fun compareTo(other: Meeting): Int {
        // This throws if either meeting has neither meeting_date nor meeting_at, because both
        // sides are force-unwrapped.
        return this.meetingDate!!.compareTo(other.meetingDate!!)
    }
}
