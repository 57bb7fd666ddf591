/*
 * Lets the user book a meeting with a specialist chosen from a spinner, or reschedule a meeting
 * passed in as the "meeting" extra, in which case the spinner is locked to that meeting's nurse.
 * One shared Calendar holds the chosen moment: the date and time picker listeners write into it,
 * onDonePressed validates it and sends it, and updatePartnerTime shows it shifted into the
 * partner's offset. The specialist list comes from a GET in getNurses and backs the spinner, whose
 * positions are one ahead of the list, with position 0 treated as no choice. A successful POST or
 * PUT reaches onResponse, which returns the server's meeting as the result and finishes.
 */
package com.lorrelio.activity.meeting

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.error.VolleyError
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.adapter.NursesSpinnerAdapter
import com.lorrelio.extensions.dateAsString
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.meetingTimeAsString
import com.lorrelio.extensions.timeAsString
import com.lorrelio.model.Meeting
import com.lorrelio.model.User
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.DateTimeJsonAdapter
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.TimeZoneUtils
import com.lorrelio.utils.UserSingleton
import com.lorrelio.view.MaterialSpinner
import java.util.Calendar
import java.util.Locale

class NewMeetingActivity : LorreLioActivity() {
	/**
	 * Set from the "partner_id" extra, with -1 when the extra is absent; used to preselect that
	 * user once the list loads.
	 */
	private var partnerId: Int? = null
	private var partnerName: String? = null
	/**
	 * Offset in hours as a float, turned into minutes in updatePartnerTime; the matching zone
	 * string is empty when the offset is unknown, which hides the partner time.
	 */
	private var partnerTimeZoneOffset = 0f
	private var partnerTimeZone: String? = null
	/**
	 * Holds the meeting moment being edited; both pickers, validation, the request body and the
	 * partner time all read this one instance.
	 */
	private val calendar = Calendar.getInstance()
	private lateinit var whenDate: EditText
	private lateinit var whenTime: EditText
	private lateinit var whenDateInput: TextInputLayout
	private lateinit var whenTimeInput: TextInputLayout
	private lateinit var notes: EditText
	private lateinit var nurses: MaterialSpinner
	private lateinit var nursesSpinnerAdapter: NursesSpinnerAdapter
	/**
	 * Stays null until the users response arrives (or the reschedule branch fills it), and
	 * onResume uses that null to keep the loading state on.
	 */
	private var allSpecialistsArray: Array<User>? = null
	/**
	 * Backs the spinner adapter; the entry for spinner position p is at index p - 1.
	 */
	private lateinit var selectedSpecialistsArray: List<User>
	private var myTimeZoneOffset: Float = 0f
	private var myTimeZone: String? = null
	private lateinit var partnerTime: TextView
	/**
	 * Both flags must be true before the partner's local time is shown.
	 */
	private var timeSet: Boolean = false
	private var dateSet: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_new_meeting)
		partnerId = intent.getIntExtra("partner_id", -1)
		setupToolbar(true, true)
		showExitButton(true)
		val user = UserSingleton.getInstance().user
		// Starts one hour ahead of now, so the time picker opens on the next hour.
		calendar.add(Calendar.HOUR_OF_DAY, 1)
		nurses = findViewById(R.id.new_meeting_nurses_spinner)
		if (user != null && user.isPatient) {
			nurses.setFloatingLabelText(R.string.prompt_not_patient)
			nurses.setHint(R.string.prompt_not_patient)
		} else {
			nurses.setFloatingLabelText(R.string.prompt_patient)
			nurses.setHint(R.string.prompt_patient)
		}
		nurses.setOnItemSelectedListener(
				object : AdapterView.OnItemSelectedListener {
					override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
						if (pos >= 0) {
							// Spinner position 1 maps to index 0 of the list, hence the minus one.
							val nurse = selectedSpecialistsArray[nurses.getSelectedItemPosition() - 1]
							partnerName = nurse.publicDisplayName
							// A nurse without an offset gets 0 and an empty zone string, so the
							// partner time stays hidden.
							partnerTimeZoneOffset = if (nurse.timeZoneOffset != null) nurse.timeZoneOffset!! else 0f
							partnerTimeZone = if (nurse.timeZoneOffset == null) "" else TimeZoneUtils.timeZoneOffsetToString(partnerTimeZoneOffset)
							updatePartnerTime()
						} else {
							makeGone(partnerTime)
						}
					}

					override fun onNothingSelected(parent: AdapterView<*>) {

					}
				})
		whenTime = findViewById(R.id.time)
		whenTimeInput = findViewById(R.id.time_input)
		whenDate = findViewById(R.id.date)
		whenDateInput = findViewById(R.id.date_input)
		notes = findViewById(R.id.notes)
		// When this extra is present the fields are prefilled from it and no users request is
		// made.
		val meeting = intent.getSerializableExtra("meeting") as Meeting?
		if (meeting != null) {
			calendar.time = meeting.meetingDate!!
			whenDate.setText(dateAsString(calendar.time))
			whenTime.setText(timeAsString(calendar.time))
			nurses.isEnabled = false
			notes.setText(meeting.notes)
		} else {
			setTitle(R.string.title_activity_new_meeting)
			getNurses()
		}

		// remove calling hours if anytime
		if (getString(R.string.calling_hours_2).equals("anytime", ignoreCase = true)) {
			val callingHours = findViewById<View>(R.id.calling_hours)
			makeGone(callingHours)
		}
		// Each picker writes only its own fields into the shared calendar, so date and time can be
		// chosen in either order.
		val onTimeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
			calendar.set(Calendar.MINUTE, minute)
			whenTime.setText(timeAsString(calendar.time))
			timeSet = true
			updatePartnerTime()
		}
		val onDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
			calendar.set(Calendar.YEAR, year)
			calendar.set(Calendar.MONTH, month)
			calendar.set(Calendar.DATE, dayOfMonth)
			whenDate.setText(dateAsString(calendar.time))
			dateSet = true
			updatePartnerTime()
		}
		// With no key listener the field can't be typed into; its text comes only from the picker
		// dialogs.
		whenDate.keyListener = null
		whenDate.setOnFocusChangeListener { _, hasFocus ->
			if (hasFocus) {
				onDateFocusChange(onDateSetListener)
			}
		}
		// A click handler as well as focus, so tapping a field that already has focus still opens
		// the dialog.
		whenDate.setOnClickListener { onDateFocusChange(onDateSetListener) }
		whenTime.keyListener = null
		whenTime.setOnFocusChangeListener { _, hasFocus ->
			if (hasFocus) {
				onTimeFocusChange(onTimeSetListener)
			}
		}
		whenTime.setOnClickListener { onTimeFocusChange(onTimeSetListener) }
		partnerTime = findViewById(R.id.partner_time)
		// Without a user or a stored offset, own offset is taken as 0.
		myTimeZoneOffset = if (user != null && user.timeZoneOffset != null) user.timeZoneOffset!! else 0f
		myTimeZone = TimeZoneUtils.timeZoneOffsetToString(myTimeZoneOffset)
		// Intent values are only a starting point; a later spinner selection overwrites both
		// partner fields.
		if (intent.hasExtra("partner_timezone_offset")) {
			partnerTimeZoneOffset = intent.getFloatExtra("partner_timezone_offset", 0f)
			partnerTimeZone = TimeZoneUtils.timeZoneOffsetToString(partnerTimeZoneOffset)
		} else {
			partnerTimeZoneOffset = 0f
			partnerTimeZone = ""
		}
		// The locked spinner of an existing meeting holds that meeting's nurse alone.
		if (meeting != null) {
			// listOfNotNull yields an empty list when the meeting has no nurse; otherwise spinner
			// position 1 selects that nurse.
			selectedSpecialistsArray = listOfNotNull(meeting.nurse)
			allSpecialistsArray = selectedSpecialistsArray.toTypedArray()
			nursesSpinnerAdapter = NursesSpinnerAdapter(this, R.layout.support_workers_spinner_selected, selectedSpecialistsArray)
			nurses.adapter = nursesSpinnerAdapter
			nurses.setSelection(1)
		}
	}

	private fun onTimeFocusChange(onTimeSetListener: TimePickerDialog.OnTimeSetListener) {
		whenTimeInput.error = null
		val mHour = calendar.get(Calendar.HOUR_OF_DAY)
		// The time dialog always opens on the whole hour.
		val mMinute = 0
		val is24Hour = DateFormat.is24HourFormat(this)
		val timePickerDialog = TimePickerDialog(this, R.style.timepicker, onTimeSetListener, mHour, mMinute, is24Hour)
		timePickerDialog.setTitle(R.string.select_time)
		// Cancelling clears the field and flag, so required-field validation fails until a time is
		// picked again.
		timePickerDialog.setOnCancelListener {
			whenTime.setText("")
			whenTime.clearFocus()
			timeSet = false
			updatePartnerTime()
		}
		// Set before the dialog shows; only cancelling resets it.
		timeSet = true
		timePickerDialog.show()
	}

	private fun onDateFocusChange(onDateSetListener: DatePickerDialog.OnDateSetListener) {
		whenDateInput.error = null
		val mDay = calendar.get(Calendar.DAY_OF_MONTH)
		val mMonth = calendar.get(Calendar.MONTH)
		val mYear = calendar.get(Calendar.YEAR)
		val datePickerDialog = DatePickerDialog(this,
				R.style.datepicker, onDateSetListener, mYear, mMonth, mDay)
		datePickerDialog.setTitle(R.string.select_date)
		datePickerDialog.setOnCancelListener {
			whenDate.setText("")
			whenDate.clearFocus()
			dateSet = false
			updatePartnerTime()
		}
		// Set before the dialog shows; only cancelling resets it.
		dateSet = true
		datePickerDialog.show()
	}

	/**
	 * All checks run rather than stopping at the first, so several fields can show errors at once;
	 * later checks overwrite earlier messages on the time field.
	 */
	override fun onDonePressed() {
		val now = Calendar.getInstance()
		var cancel = false
		whenTimeInput.error = null
		nurses.error = null
		if (TextUtils.isEmpty(whenTime.text)) {
			cancel = true
			whenTimeInput.error = getString(R.string.error_field_required)
		}
		if (TextUtils.isEmpty(whenDate.text)) {
			cancel = true
			whenDateInput.error = getString(R.string.error_field_required)
		}
		// A past moment is rejected even if both fields were filled in.
		if (now.after(calendar)) {
			cancel = true
			whenTimeInput.error = getString(R.string.error_meeting_future)
		}
		if (nurses.getSelectedItemPosition() == 0) {
			cancel = true
			nurses.error = getString(R.string.error_meeting_nurse)
		}
		if (!getString(R.string.calling_hours_2).equals("anytime", true)) {
			val hour = calendar.get(Calendar.HOUR_OF_DAY)
			val minute = calendar.get(Calendar.MINUTE)
			val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
			// Example: 16:00 gives 960, still allowed, while 16:01 gives 961 and is rejected;
			// DAY_OF_WEEK runs Sunday 1 to Saturday 7, so weekends fall outside MONDAY to FRIDAY.
			val minuteOfDay = hour * 60 + minute
			// calling hours are 8:30 to 16:00, Monday to Friday
			if (minuteOfDay < 8 * 60 + 30 || minuteOfDay > 16 * 60 || dayOfWeek < Calendar.MONDAY || dayOfWeek > Calendar.FRIDAY) {
				cancel = true
				whenTimeInput.error = getString(R.string.error_meeting_outside_hours)
			}
		}
		// The mode is decided by the same extra read in onCreate.
		val existingMeeting = intent.getSerializableExtra("meeting") as Meeting?
		if (!cancel && existingMeeting != null) {
			reschedule(existingMeeting)
		} else if (!cancel) {
			// New meeting: the spinner choice sets the nurse id, serialized by default Gson rules.
			val nurse = selectedSpecialistsArray[nurses.getSelectedItemPosition() - 1]
			val meeting = Meeting()
			meeting.nurseId = nurse.id
			meeting.notes = notes.text.toString()
			meeting.meetingDate = calendar.getTime()
			val meetingEndpoint = getString(R.string.meeting_endpoint)
			val meetingUrl = getString(R.string.base_server_url) + meetingEndpoint
			val meetingElement = Gson().toJsonTree(meeting)
			val wrapper = getString(R.string.meeting_wrapper)
			// An empty wrapper string sends the meeting object unwrapped.
			val json: JsonObject = if (!TextUtils.isEmpty(wrapper)) {
				JsonObject().apply {
					add(wrapper, meetingElement)
				}
			} else {
				meetingElement.asJsonObject
			}
			val meetingRequest = AsyncRequest(Request.Method.POST,
					meetingUrl,
					json,
					{ response -> onResponse(response) },
					{ error -> onError(error) })
			RequestSingleton.getInstance(this).addToRequestQueue(meetingRequest)
			showLoading(true)
		}
	}

	/**
	 * Sends the new date and notes of an existing meeting, in the body form of the confirm request.
	 */
	private fun reschedule(meeting: Meeting) {
		// The meeting id is appended directly after the endpoint string.
		val url = getString(R.string.base_server_url) + getString(R.string.meeting_endpoint) + meeting.id
		var inner = JsonObject()
		// Only the date and notes are sent; the date goes through DateTimeJsonAdapter rather than
		// Gson's default Meeting serialization.
		inner.add("meeting_at", DateTimeJsonAdapter().toJsonTree(calendar.time))
		inner.addProperty("notes", notes.text.toString())
		val wrapper = getString(R.string.meeting_wrapper)
		if (!TextUtils.isEmpty(wrapper)) {
			val outer = JsonObject()
			outer.add(wrapper, inner)
			inner = outer
		}
		val meetingRequest = AsyncRequest(Request.Method.PUT, url, inner,
				{ response -> onResponse(response) },
				{ error -> onError(error) })
		RequestSingleton.getInstance(this).addToRequestQueue(meetingRequest)
		showLoading(true)
	}

	/**
	 * Expects a "meeting" object in the reply and hands it back to the caller under the same extra
	 * name as the input.
	 */
	private fun onResponse(response: JsonElement) {
		val jsonObject = response.asJsonObject
		val meetingElement: JsonElement = jsonObject.getAsJsonObject("meeting")
		val meeting = Gson().fromJson(meetingElement, Meeting::class.java)
		val returnIntent = Intent()
		returnIntent.putExtra("meeting", meeting)
		setResult(Activity.RESULT_OK, returnIntent)
		// The toast names the selected nurse's role in lower case, so the spinner selection must
		// still be valid here.
		val nurse = selectedSpecialistsArray[nurses.selectedItemPosition - 1]
		val type = nurse.roleName.lowercase(Locale.getDefault())
		Toast.makeText(this, getString(R.string.meeting_scheduled, type), Toast.LENGTH_LONG).show()
		finish()
	}

	/**
	 * In reschedule mode onCreate has already filled the array, so no loading state is shown.
	 */
	override fun onResume() {
		super.onResume()
		if (allSpecialistsArray == null) {
			showLoading(true)
		}
	}

	private fun getNurses() {
		val usersEndpoint = getString(R.string.meeting_users_endpoint)
		val usersUrl = getString(R.string.base_server_url) + usersEndpoint
		// Kept in the inherited request field.
		request = AsyncRequest(Request.Method.GET,
				usersUrl,
				null,
				{ response -> onResponseMeetingUsers(response) },
				{ error -> onError(error) })
		RequestSingleton.getInstance(this).addToRequestQueue(request)
	}

	/**
	 * Shared by all three requests; clears the loading state and shows a message derived from the
	 * error.
	 */
	private fun onError(error: VolleyError) {
		showLoading(false)
		Toast.makeText(this, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
	}

	private fun onResponseMeetingUsers(response: JsonElement) {
		val jsonObject = response.asJsonObject
		val wrapper = getString(R.string.meeting_users_wrapper)
		// The users arrive as an array under the key given by meeting_users_wrapper.
		val element: JsonArray = jsonObject.getAsJsonArray(wrapper)
		allSpecialistsArray = Gson().fromJson(element, Array<User>::class.java)
		selectedSpecialistsArray = ArrayList()

		// Uses User's natural ordering; a null parse result gives an empty list.
		selectedSpecialistsArray = allSpecialistsArray?.sorted() ?: emptyList()

		nursesSpinnerAdapter = NursesSpinnerAdapter(this, R.layout.support_workers_spinner_selected, selectedSpecialistsArray)
		nursesSpinnerAdapter.setDropDownViewResource(R.layout.support_workers_spinner_dropdown)
		nurses.adapter = nursesSpinnerAdapter
		// Preselects the user from the "partner_id" extra; with duplicate ids the last match wins.
		if (partnerId == null || partnerId != -1) {
			var position = -1
			for ((index, user) in selectedSpecialistsArray.withIndex()) {
				if (user.id == partnerId) {
					position = index
				}
			}
			if (position != -1) {
				nurses.error = null
				// List index plus one gives the spinner position.
				nurses.setSelection(position + 1)
				val nurse = selectedSpecialistsArray[nurses.getSelectedItemPosition() - 1]
				partnerName = nurse.publicDisplayName
				partnerTimeZoneOffset = if (nurse.timeZoneOffset != null) nurse.timeZoneOffset!! else 0F
				partnerTimeZone = if (nurse.timeZoneOffset == null) "" else TimeZoneUtils.timeZoneOffsetToString(partnerTimeZoneOffset)
				updatePartnerTime()
			}
		}
		showLoading(false)
	}

	private fun updatePartnerTime() {
		// Hidden when the partner zone is unknown, equals the user's own zone string, or date or
		// time is not yet set.
		if (partnerTimeZone == null || partnerTimeZone.isNullOrEmpty() || partnerTimeZone == myTimeZone || !timeSet || !dateSet) {
			makeGone(partnerTime)
		} else {
			makeVisible(partnerTime)
			val partnerCalendar = Calendar.getInstance()
			partnerCalendar.time = calendar.time
			// Example: partner +5.5 and own +1 give 4.5 hours, so 270 minutes are added; toInt
			// truncates any fractional minute.
			partnerCalendar.add(Calendar.MINUTE, ((partnerTimeZoneOffset - myTimeZoneOffset) * 60f).toInt())
			partnerTime.text = meetingTimeAsString(partnerCalendar.time) + " for " + partnerName
			// A lower offset than one's own shows the behind icon; any other offset shows the
			// ahead icon.
			if (partnerTimeZoneOffset < myTimeZoneOffset) {
				partnerTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_remote_time_behind, 0, 0, 0)
			} else {
				partnerTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_remote_time_ahead, 0, 0, 0)
			}
		}
	}
}
