package com.lorrelio.calls

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.lorrelio.AppTest
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.meeting.MeetingActivity
import com.lorrelio.activity.meeting.NewMeetingActivity
import com.lorrelio.activity.meeting.VideoMeetingActivity
import com.lorrelio.adapter.MeetingAdapter
import com.lorrelio.extensions.dateAndTimeAsChattyString
import com.lorrelio.fragment.meeting.CallsFragment
import com.lorrelio.model.Meeting
import com.lorrelio.model.User
import com.opentok.android.Session
import com.opentok.android.Stream
import com.lorrelio.view.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CallsTest : AppTest() {

    // J69: staff open Calls from the bottom bar: each meeting shows the other person and its state under the
    // calling hours, and the 2-minute timer brings in a meeting requested meanwhile.
    @Test
    fun staffCallsListRefreshesOnTimer() {
        val main = signInMain("coach@example.com", "password3").get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.calls_menu_btn
        val calls = main.supportFragmentManager.fragments.filterIsInstance<CallsFragment>().single()
        val list = calls.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { rows(list).size == 1 }
        assertEquals(listOf("Pat Patient", "Confirmed"), texts(rows(list)[0], R.id.name, R.id.meeting_status))
        assertEquals(View.VISIBLE, calls.requireView().findViewById<View>(R.id.calling_hours).visibility)

        api("POST", "api/meetings/", """{"meeting":{"requested_user_id":4,"meeting_at":"${iso(weekday(5, 10, 0))}"}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        waitUntil { rows(list).size == 2 }
        assertEquals(listOf("Nora Nurse", "Waiting for confirmation"), texts(rows(list)[1], R.id.name, R.id.meeting_status))
    }

    // J69: a patient's Calls tab of the coach tab lists their requests with the staff member asked.
    @Test
    fun patientCallsTab() {
        val list = patientCalls(signInMain().get())
        waitUntil { rows(list).size == 2 }
        assertEquals(listOf("Casey Coach", "Confirmed"), texts(rows(list)[0], R.id.name, R.id.meeting_status))
        assertEquals(listOf("Nora Nurse", "Waiting for confirmation"), texts(rows(list)[1], R.id.name, R.id.meeting_status))
    }

    // J69: a row bound again to a meeting without a person or a date shows neither from the meeting before.
    @Test
    fun reboundRowClearsPreviousMeeting() {
        val list = patientCalls(signInMain().get())
        waitUntil { rows(list).size == 2 }
        val before = rows(list)
        (list.adapter as MeetingAdapter).setMeetingList(listOf(Meeting()))
        list.adapter!!.notifyDataSetChanged()
        val row = rows(list).single()
        assertTrue(row in before)
        assertEquals(listOf("", "", "Waiting for confirmation"), texts(row, R.id.name, R.id.meeting_date, R.id.meeting_status))
        assertEquals(View.GONE, row.findViewById<View>(R.id.label).visibility)
    }

    // J69: with no meetings the empty text differs for a patient and for staff.
    @Test
    fun emptyTextsPerRole() {
        val main = signInMain().get()
        api("DELETE", "api/meetings/1")
        api("DELETE", "api/meetings/2")
        val list = patientCalls(main)
        val empty = (list.parent.parent as View).findViewById<TextView>(R.id.empty_text)
        waitUntil { empty.isShown }
        assertEquals(main.getString(R.string.meetings_empty_list), empty.text)

        val nurse = signInMain("nurse@example.com", "password4").get()
        nurse.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.calls_menu_btn
        val staffEmpty = nurse.supportFragmentManager.fragments.filterIsInstance<CallsFragment>().single()
            .requireView().findViewById<TextView>(R.id.empty_text)
        waitUntil { staffEmpty.isShown }
        assertEquals(main.getString(R.string.meetings_empty_list_not_patient), staffEmpty.text)
    }

    // J70: the Calls FAB opens the request screen; a chosen nurse, a weekday in the future and 8:30 create the
    // meeting on the server.
    @Test
    fun requestsCall() {
        val controller = signInMain()
        val main = controller.get()
        val list = patientCalls(main)
        main.findViewById<View>(R.id.fab).performClick()
        val request = launch<NewMeetingActivity>(nextStarted())
        val day = weekday(2, 8, 30)
        chooseNurse(request, "Nora Nurse")
        pickDateTime(request, day)
        request.findViewById<EditText>(R.id.notes).setText("About sleep")
        shadowOf(request).clickMenuItem(R.id.action_done)
        waitUntil { request.isFinishing }
        val sent = api("GET", "api/meetings/").getAsJsonArray("meetings").map { it.asJsonObject }
            .single { it["notes"].asString == "About sleep" }
        assertEquals(4, sent["requested_user_id"].asInt)
        assertEquals(minute(day.time), minute(parse(sent["meeting_at"].asString)))
        assertEquals(main.getString(R.string.meeting_scheduled, "nurse"), ShadowToast.getTextOfLatestToast())
        controller.pause().resume()
        waitUntil { rows(list).size == 3 }
    }

    // J70: when the nurse list can't be had, the error shows and the screen is not left blocked.
    @Test
    fun nurseListFailureUnblocksScreen() {
        signInMain()
        http("POST", "stub/unavailable")
        val request = Robolectric.buildActivity(NewMeetingActivity::class.java).setup().get()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(View.GONE, request.findViewById<View>(R.id.loading).visibility)
    }

    // J70 rules: nothing chosen is flagged; before 8:30, after 16:00, at a weekend or in the past the request is
    // refused with its message and nothing is sent.
    @Test
    fun callingHoursAndFutureRule() {
        signInMain()
        val request = Robolectric.buildActivity(NewMeetingActivity::class.java).setup().get()
        waitUntil { request.findViewById<MaterialSpinner>(R.id.new_meeting_nurses_spinner).adapter != null }
        shadowOf(request).clickMenuItem(R.id.action_done)
        assertEquals(request.getString(R.string.error_meeting_nurse), request.findViewById<MaterialSpinner>(R.id.new_meeting_nurses_spinner).error)
        assertNotNull(request.findViewById<TextInputLayout>(R.id.date_input).error)

        chooseNurse(request, "Casey Coach")
        val timeInput = request.findViewById<TextInputLayout>(R.id.time_input)
        val cases = listOf(
            weekday(2, 8, 29) to R.string.error_meeting_outside_hours,
            weekday(2, 16, 1) to R.string.error_meeting_outside_hours,
            weekend() to R.string.error_meeting_outside_hours,
            weekday(-7, 10, 0) to R.string.error_meeting_future)
        for ((time, message) in cases) {
            pickDateTime(request, time)
            shadowOf(request).clickMenuItem(R.id.action_done)
            assertEquals(request.getString(message), timeInput.error)
        }
        waitUntil { true }
        assertFalse(request.isFinishing)
        assertEquals(2, api("GET", "api/meetings/").getAsJsonArray("meetings").size())
    }

    // J71: a meeting opens from its row (the meeting itself) or by id (loaded), showing who, when and its state.
    @Test
    fun viewsMeetingFromListAndById() {
        val main = signInMain().get()
        val list = patientCalls(main)
        waitUntil { rows(list).size == 2 }
        rows(list)[0].performClick()
        val fromRow = launch<MeetingActivity>(nextStarted())
        assertEquals(listOf("Call with Casey Coach", "Confirmed"), texts(fromRow.window.decorView, R.id.meeting_nurse_name, R.id.meeting_status))
        assertTrue(fromRow.findViewById<TextView>(R.id.meeting_date).text.isNotBlank())

        val byId = open(2)
        waitUntil { byId.findViewById<TextView>(R.id.meeting_nurse_name).text == "Call with Nora Nurse" }
        assertEquals("Waiting for confirmation", byId.findViewById<TextView>(R.id.meeting_status).text)
        assertTrue(byId.findViewById<TextView>(R.id.meeting_date).text.isNotBlank())
    }

    // J71-J72: the requester sees no confirm or reschedule button; the person asked sees confirm while the
    // meeting waits, and confirming it stores it on the server, shows it confirmed and offers the call.
    @Test
    fun buttonsPerPartyAndConfirm() {
        signInMain()
        val asRequester = open(2)
        waitUntil { asRequester.findViewById<TextView>(R.id.meeting_nurse_name).text == "Call with Nora Nurse" }
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE), buttons(asRequester))

        signInMain("nurse@example.com", "password4")
        val asked = open(2)
        waitUntil { asked.findViewById<TextView>(R.id.meeting_nurse_name).text == "Call with Pat Patient" }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), buttons(asked))
        asked.findViewById<Button>(R.id.confirmMeetingButton).performClick()
        waitUntil { api("GET", "api/meetings/2").getAsJsonObject("meeting")["is_confirmed"].asBoolean }
        waitUntil { asked.findViewById<TextView>(R.id.meeting_status).text == "Confirmed" }
        assertEquals(View.GONE, asked.findViewById<View>(R.id.confirmMeetingButton).visibility)
        assertEquals(View.VISIBLE, asked.findViewById<View>(R.id.meeting_start_button).visibility)
    }

    // J73: either party cancels a meeting: it is removed on the server and the screen closes.
    @Test
    fun eitherPartyCancels() {
        signInMain()
        val requester = open(2)
        waitUntil { requester.findViewById<TextView>(R.id.meeting_nurse_name).text.isNotEmpty() }
        requester.findViewById<Button>(R.id.cancelMeetingButton).performClick()
        waitUntil { requester.isFinishing }
        signInMain("coach@example.com", "password3")
        val asked = open(1)
        waitUntil { asked.findViewById<TextView>(R.id.meeting_nurse_name).text == "Call with Pat Patient" }
        asked.findViewById<Button>(R.id.cancelMeetingButton).performClick()
        waitUntil { asked.isFinishing }
        signInMain()
        assertEquals(0, api("GET", "api/meetings/").getAsJsonArray("meetings").size())
    }

    // J75: the person asked reschedules from the meeting screen: the request screen shows the meeting's time and
    // nurse, refuses a Saturday, and sends a weekday time with PUT; the server and the meeting screen show it.
    @Test
    fun reschedulesMeeting() {
        signInMain("coach@example.com", "password3")
        val meeting = open(1)
        waitUntil { meeting.findViewById<TextView>(R.id.meeting_nurse_name).text == "Call with Pat Patient" }
        meeting.findViewById<Button>(R.id.resheduleMeetingButton).performClick()
        val started = shadowOf(meeting).nextStartedActivityForResult
        val request = launch<NewMeetingActivity>(started.intent)
        val spinner = request.findViewById<MaterialSpinner>(R.id.new_meeting_nurses_spinner)
        assertEquals("Casey Coach" to false, (spinner.selectedItem as User).name to spinner.isEnabled)
        assertEquals(View.GONE, request.findViewById<View>(R.id.loading).visibility)
        assertEquals("Check-in on goals", request.findViewById<EditText>(R.id.notes).text.toString())
        pickDateTime(request, weekend())
        shadowOf(request).clickMenuItem(R.id.action_done)
        assertEquals(request.getString(R.string.error_meeting_outside_hours), request.findViewById<TextInputLayout>(R.id.time_input).error)
        val day = weekday(4, 11, 15)
        pickDateTime(request, day)
        shadowOf(request).clickMenuItem(R.id.action_done)
        waitUntil { request.isFinishing }
        val saved = api("GET", "api/meetings/1").getAsJsonObject("meeting")
        assertEquals(minute(day.time), minute(parse(saved["meeting_at"].asString)))
        assertEquals(listOf(1), api("GET", "api/meetings/").getAsJsonArray("meetings").map { it.asJsonObject["id"].asInt })
        assertEquals(request.getString(R.string.meeting_scheduled, "coach"), ShadowToast.getTextOfLatestToast())
        shadowOf(meeting).receiveResult(started.intent, shadowOf(request).resultCode, shadowOf(request).resultIntent)
        assertEquals(dateAndTimeAsChattyString(day.time), meeting.findViewById<TextView>(R.id.meeting_date).text.toString())
    }

    // J74: a confirmed meeting gets its session and token from /join; Start opens the call, which connects,
    // publishes, subscribes to the other side, and whose controls act on the publisher and subscriber.
    @Test
    fun joinsVideoMeeting() {
        signInMain()
        val intent = startCall()
        val session = api("GET", "api/meetings/1").getAsJsonObject("meeting")["session_id"].asString
        assertEquals(session, intent.getStringExtra("session_id"))
        assertTrue(intent.getStringExtra("token")!!.startsWith("token-1-"))

        val call = launch<VideoMeetingActivity>(intent)
        waitUntil { call.getSubscriber() != null && call.getSubscriber()!!.view.parent != null }
        val publisher = call.getPublisher()!!
        assertEquals(call.findViewById<ViewGroup>(R.id.publisherView), publisher.view.parent)
        assertEquals(call.findViewById<ViewGroup>(R.id.subscriberView), call.getSubscriber()!!.view.parent)
        assertFalse(publisher.publishVideo)
        assertEquals(View.GONE, call.findViewById<View>(R.id.pleaseWaitTextView).visibility)

        call.findViewById<Button>(R.id.pub_control_mute).performClick()
        assertFalse(publisher.publishAudio)
        call.findViewById<Button>(R.id.sub_control_mute).performClick()
        assertFalse(call.getSubscriber()!!.subscribeToAudio)
        call.findViewById<Button>(R.id.pub_control_swap_camera).performClick()
        assertEquals(1, publisher.cameraCycles)
        call.findViewById<Button>(R.id.btn_enable_camera).performClick()
        assertTrue(publisher.publishVideo)
        assertEquals(call.getString(R.string.disable_camera), call.findViewById<Button>(R.id.btn_enable_camera).contentDescription)
        call.findViewById<Button>(R.id.pub_control_end_call).performClick()
        assertTrue(call.isFinishing)
    }

    // J74: when the shown stream drops, the next one takes over; an audio-only one shows the audio-only view,
    // and a stream with video after it shows neither that view nor the waiting text. Turned to landscape
    // while waiting for the other side, the call keeps its controls in the new layout.
    @Test
    fun nextStreamTakesOverWithItsOwnViewAndRotationKeepsControls() {
        signInMain()
        val controller = Robolectric.buildActivity(VideoMeetingActivity::class.java, startCall()).setup()
        val call = controller.get()
        waitUntil { call.getSubscriber() != null }
        val session = VideoMeetingActivity::class.java.getDeclaredField("mSession").apply { isAccessible = true }.get(call) as Session
        val stream = Stream::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType).apply { isAccessible = true }
        val (audioOnly, video) = stream.newInstance(false) to stream.newInstance(true)
        call.onStreamReceived(session, audioOnly)
        call.onStreamReceived(session, video)
        call.onStreamDropped(session, call.getSubscriber()!!.stream)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.audioOnlyView).visibility)
        call.onStreamDropped(session, audioOnly)
        waitUntil { true }
        assertEquals(video, call.getSubscriber()!!.stream)
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.audioOnlyView, R.id.pleaseWaitTextView).map { call.findViewById<View>(it).visibility })

        call.onStreamDropped(session, video)
        controller.configurationChange(Configuration(call.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        waitUntil { true }
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.pleaseWaitTextView).visibility)
        for (control in listOf(R.id.sub_control_mute, R.id.pub_control_mute)) assertNotNull(call.findViewById<View>(control))
    }

    // ---- helpers ----

    /** The Calls page of a patient's coach tab. */
    private fun patientCalls(main: MainActivity): RecyclerView {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.coach_menu_btn
        layOut(main.window.decorView)
        waitUntil { true }
        val calls = main.supportFragmentManager.fragments.last().childFragmentManager.fragments.filterIsInstance<CallsFragment>().single()
        return calls.requireView().findViewById(R.id.recycler_view)
    }

    /** Opens the confirmed meeting 1 and taps Start once it has its token; returns the call screen's intent. */
    private fun startCall(): Intent {
        val meeting = open(1)
        val start = meeting.findViewById<Button>(R.id.meeting_start_button)
        waitUntil { start.visibility == View.VISIBLE && meeting.findViewById<View>(R.id.loading).visibility == View.GONE }
        start.performClick()
        return nextStarted()
    }

    private fun open(meetingId: Int): MeetingActivity =
        Robolectric.buildActivity(MeetingActivity::class.java, Intent().putExtra("meeting_id", meetingId)).setup().get()

    /** Visibility of confirm, reschedule, cancel and start. */
    private fun buttons(activity: MeetingActivity) = listOf(R.id.confirmMeetingButton, R.id.resheduleMeetingButton,
        R.id.cancelMeetingButton, R.id.meeting_start_button).map { activity.findViewById<View>(it).visibility }

    private fun texts(view: View, vararg ids: Int) = ids.map { view.findViewById<TextView>(it).text.toString() }

    private fun rows(list: RecyclerView): List<View> {
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun chooseNurse(activity: NewMeetingActivity, name: String) {
        val spinner = activity.findViewById<MaterialSpinner>(R.id.new_meeting_nurses_spinner)
        waitUntil { spinner.adapter != null }
        val index = (1 until spinner.adapter.count).first { (spinner.adapter.getItem(it) as User).name == name }
        spinner.setSelection(index)
        layOut(spinner, 200, exact = false)
        waitUntil { true }
    }

    private fun pickDateTime(activity: NewMeetingActivity, time: Calendar) {
        activity.findViewById<View>(R.id.date).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(time[Calendar.YEAR], time[Calendar.MONTH], time[Calendar.DAY_OF_MONTH])
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        activity.findViewById<View>(R.id.time).performClick()
        val clock = ShadowDialog.getLatestDialog() as TimePickerDialog
        clock.updateTime(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE])
        clock.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !date.isShowing && !clock.isShowing }
    }

    /** The first Monday-to-Friday day at least [days] days from today, at [hour]:[minute]. */
    private fun weekday(days: Int, hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DATE, days)
        while (this[Calendar.DAY_OF_WEEK] == Calendar.SATURDAY || this[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) add(Calendar.DATE, 1)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }

    private fun weekend(): Calendar = weekday(2, 10, 0).apply {
        while (this[Calendar.DAY_OF_WEEK] != Calendar.SATURDAY) add(Calendar.DATE, 1)
    }

    private fun iso(time: Calendar) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(time.time)

    private fun parse(text: String): Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(text)!!

    private fun minute(date: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date)
}
