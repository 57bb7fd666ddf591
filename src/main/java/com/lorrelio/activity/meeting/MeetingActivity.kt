/*
 * MeetingActivity shows one meeting between a requester and a nurse and lets the viewer confirm,
 * cancel, reschedule or start a video call. The meeting comes either whole from the launching
 * intent or by id from the server. Both the load (getMeeting) and the join call (getToken) end in
 * onResponse, which builds a Meeting from the JSON, stores it in the meeting field and calls
 * updateMeetingState to redraw the screen. Confirm, cancel and reschedule change the stored
 * meeting in place and redraw the same way. The tokenRequested flag limits the join call to once
 * per instance, and every button must be bound in onCreate before any response arrives.
 */
package com.lorrelio.activity.meeting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.error.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.extensions.dateAndTimeAsChattyString
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.Meeting
import com.lorrelio.model.User
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton
import java.io.Serializable

class MeetingActivity : LorreLioActivity() {
    /**
     * Null until loaded. onResponse replaces it as a whole, while confirmMeeting and
     * onActivityResult change fields on it in place.
     */
    private var meeting: Meeting? = null
    private lateinit var startMeetingButton: View
    private lateinit var rescheduleMeetingButton: View
    private lateinit var confirmMeetingButton: View
    private lateinit var cancelMeetingButton: View
    /**
     * Set by getToken and never reset, so the join request goes out at most once for this activity
     * instance.
     */
    private var tokenRequested = false

    /**
     * Gives a relative path; getToken puts base_server_url in front. It is read only from
     * getToken, which runs once the meeting is set and confirmed.
     */
    private val joinMeetingEndpoint: String
        get() = getString(R.string.meeting_endpoint) + meeting?.id + "/join"

    /**
     * The buttons are bound before getMeeting is called because onResponse and onError both use
     * startMeetingButton.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_meeting)
        setupToolbar(true, false, R.string.title_activity_meeting)

        startMeetingButton = findViewById(R.id.meeting_start_button)
        rescheduleMeetingButton = findViewById(R.id.resheduleMeetingButton)
        // The screen found through new_meeting_path gets the current meeting, and its answer comes
        // back in onActivityResult under RESCHEDULE_REQUEST_CODE.
        rescheduleMeetingButton.setOnClickListener {
            val intent = IntentUtils.getIntent(this, R.string.new_meeting_path)
            intent.putExtra("meeting", meeting as Serializable?)
            startActivityForResult(intent, RESCHEDULE_REQUEST_CODE)
        }
        confirmMeetingButton = findViewById(R.id.confirmMeetingButton)
        confirmMeetingButton.setOnClickListener {
            confirmMeeting()
        }
        cancelMeetingButton = findViewById(R.id.cancelMeetingButton)
        cancelMeetingButton.setOnClickListener {
            cancelMeeting()
        }

        // -1 means there is no id. In that case the full meeting is read from the "meeting" extra
        // and drawn without a network call.
        val meetingId = intent.getIntExtra("meeting_id", -1)
        if (meetingId == -1) {
            meeting = intent.getSerializableExtra("meeting") as Meeting
            updateMeetingState()
        } else {
            getMeeting(meetingId)
        }
    }

    private fun getMeeting(meetingId: Int) {
        if (meetingId == -1) return

        showLoading(true)

        val endpoint = getString(R.string.meeting_endpoint) + meetingId
        val url = getString(R.string.base_server_url) + endpoint
        // Kept in the inherited request field rather than a local value so that getToken can
        // cancel this load if it is still running.
        request =
                AsyncRequest(Request.Method.GET, url, null, { response ->
                    onResponse(response)
                }, { error ->
                    onError(error)
                })
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Called again after every change to meeting, and redraws all views from the meeting and the
     * signed-in user.
     */
    private fun updateMeetingState() {
        if (meeting == null) return

        val nurseImage = findViewById<ImageView>(R.id.meeting_nurse_avatar)
        val nurseName = findViewById<TextView>(R.id.meeting_nurse_name)

        val user = UserSingleton.getInstance().user
        // The viewer's role decides the buttons: the requester can neither reschedule nor confirm,
        // while the other side sees confirm only until the meeting is confirmed.
        val isRequester = user?.id == meeting?.requestingUserId
        val isConfirmed = meeting?.isConfirmed == true
        // The requester sees the nurse, the nurse sees the requester
        val nurse = if (isRequester) meeting?.nurse else meeting?.requester

        AvatarImageFetcher.attachImage(this, nurse?.newsfeedImageUrl, nurseImage)
        nurseName.text = String.format(getString(R.string.meeting_with), nurse?.getName())

        if (isRequester) {
            rescheduleMeetingButton.makeGone()
            confirmMeetingButton.makeGone()
        } else {
            // For example, a nurse viewing an unconfirmed meeting sees confirm and reschedule;
            // once it is confirmed, only reschedule stays.
            confirmMeetingButton.visibility = if (isConfirmed) View.GONE else View.VISIBLE
        }

        meeting?.meetingDate?.let {
            val dateTime = findViewById<TextView>(R.id.meeting_date)
            dateTime.text = dateAndTimeAsChattyString(it)
        }

        val status = findViewById<TextView>(R.id.meeting_status)
        // The status text and its color are both chosen from isConfirmed.
        var newString = getString(R.string.confirmed)
        if (!isConfirmed) {
            newString = getString(R.string.waiting_for_confirmation)
        }
        status.text = newString

        status.setTextColor(ContextCompat.getColor(this, if (isConfirmed) R.color.meeting_confirmed else R.color.meeting_waiting))

        // The listener is set again on each redraw so that it uses the other party just worked
        // out.
        startMeetingButton.setOnClickListener { startVideoMeeting(nurse) }
        // This overrides the makeVisible call in onResponse: an unconfirmed meeting still hides
        // the start button.
        startMeetingButton.visibility = if (isConfirmed) View.VISIBLE else View.GONE

        // The join response goes through onResponse, which stores the new meeting and comes back
        // here. The token is fetched only after confirmation, and once, so a join answer without a
        // token does not ask again.
        if (meeting?.isConfirmed == true && meeting?.tokboxToken == null && !tokenRequested) {
            getToken()
        }
    }

    /**
     * Sends a PUT with {"is_confirmed": true}. If meeting_wrapper is not empty, the body is nested
     * under that key as {wrapper: {"is_confirmed": true}}. The server's answer is not read; the
     * flag is set locally instead.
     */
    private fun confirmMeeting() {
        val meeting = meeting ?: return

        val endpoint = getString(R.string.meeting_endpoint) + meeting.id
        val url = getString(R.string.base_server_url) + endpoint
        var inner = JsonObject()
        inner.addProperty("is_confirmed", true)
        val wrapper = getString(R.string.meeting_wrapper)
        if (!TextUtils.isEmpty(wrapper)) {
            val outer = JsonObject()
            outer.add(wrapper, inner)
            inner = outer
        }
        val request = AsyncRequest(
            Request.Method.PUT, url, inner,
            {
                showLoading(false)

                // this.meeting is the field, not the local copy above; the redraw then sees a
                // confirmed meeting with no token and calls getToken.
                this.meeting?.isConfirmed = true

                updateMeetingState()
            },
            { error ->
                showLoading(false)
                Toast.makeText(
                    this@MeetingActivity,
                    ErrorMessageUtils.getErrorMessage(error),
                    Toast.LENGTH_LONG
                ).show()
            })
        RequestSingleton.getInstance(this).addToRequestQueue(request)
        showLoading(true)
    }

    /**
     * Sends a DELETE for the meeting and closes the screen on success. On failure it shows a toast
     * and stays open.
     */
    private fun cancelMeeting() {
        val meeting = meeting ?: return

        val endpoint = getString(R.string.meeting_endpoint) + meeting.id
        val url = getString(R.string.base_server_url) + endpoint
        val request = AsyncRequest(
            Request.Method.DELETE, url, null,
            {
                showLoading(false)
                updateMeetingState()
                finish()
            },
            { error ->
                showLoading(false)
                Toast.makeText(
                    this@MeetingActivity,
                    ErrorMessageUtils.getErrorMessage(error),
                    Toast.LENGTH_LONG
                ).show()
            })
        RequestSingleton.getInstance(this).addToRequestQueue(request)
        showLoading(true)
    }

    /**
     * The token may still be null if the join response has not arrived yet.
     */
    private fun startVideoMeeting(otherUser: User?) {
        val meeting = meeting ?: return

        val intent = Intent(this, VideoMeetingActivity::class.java)
        intent.putExtra("user", otherUser as Serializable?)
        intent.putExtra("session_id", meeting.sessionId)
        intent.putExtra("token", meeting.tokboxToken)
        startActivity(intent)
    }

    private fun getToken() {
        // The flag is set first so that the redraw inside onResponse cannot ask for the token
        // again.
        tokenRequested = true
        showLoading(true)

        // Cancels the earlier load that getMeeting stored in request, so its answer cannot
        // overwrite the join result.
        request?.cancel()

        val endpoint = joinMeetingEndpoint
        val url = getString(R.string.base_server_url) + endpoint
        val tokenRequest =
                AsyncRequest(Request.Method.GET, url, null, { response ->
                    onResponse(response)
                }, { error ->
                    onError(error)
                })
        RequestSingleton.getInstance(this).addToRequestQueue(tokenRequest)
    }

    /**
     * Handles both the load and the join responses. Users from both arrays are gathered by id; if
     * an id appears in both, the requesting_users entry is kept.
     */
    private fun onResponse(response: JsonElement) {
        val jobj = response.asJsonObject

        val gson = Gson()
        val users = HashMap<Int, User>()
        var arr = jobj.getAsJsonArray("requested_users")
        if (arr != null) {
            val N = arr.size()
            for (i in 0 until N) {
                val user = gson.fromJson(arr[i], User::class.java)
                users[user.id] = user
            }
        }
        arr = jobj.getAsJsonArray("requesting_users")
        if (arr != null) {
            val N = arr.size()
            for (i in 0 until N) {
                val user = gson.fromJson(arr[i], User::class.java)
                users[user.id] = user
            }
        }
        // The meeting is read from "meeting" or, when that key is missing, from
        // "meeting_for_nurse".
        var obj = jobj.getAsJsonObject("meeting")
        if (obj == null) {
            obj = jobj.getAsJsonObject("meeting_for_nurse")
        }
        val meeting = Gson().fromJson(obj, Meeting::class.java)
        // The nurse is matched by requestedUserId and the requester by requestingUserId; an id
        // missing from the arrays leaves that side null.
        meeting.nurse = users[meeting.requestedUserId]
        meeting.requester = users[meeting.requestingUserId]
        startMeetingButton.makeVisible()
        showLoading(false)

        this.meeting = meeting
        updateMeetingState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The rescheduled meeting comes back with its new date and notes; the rest is kept.
        if (requestCode == RESCHEDULE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra("meeting") as Meeting?)?.let {
                meeting?.meetingDate = it.meetingDate
                meeting?.notes = it.notes
            }
            updateMeetingState()
        }
    }

    /**
     * Does not redraw and leaves tokenRequested set, so a failed join is not tried again in this
     * instance.
     */
    private fun onError(error: VolleyError) {
        startMeetingButton.makeVisible()
        showLoading(false)

        Toast.makeText(this@MeetingActivity, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Identifies the reschedule result in onActivityResult.
         */
        private const val RESCHEDULE_REQUEST_CODE = 1
    }
}
