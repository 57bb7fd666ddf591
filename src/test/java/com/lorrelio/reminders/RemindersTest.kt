/*
 * Drives the reminder screens through their views and dialogs and then checks the result on the
 * server, so each test starts by signing in and ends by reading the reminders back with
 * serverReminders. The list is reached either through MainActivity's drawer, where openReminders,
 * currentReminders and rows find the RecyclerView shown in the newest fragment, or through
 * RemindersActivity on its own. The edit form is filled with choose, pickDate and pickTime, and is
 * saved or deleted through the toolbar and dialog buttons. The tests expect one seeded reminder
 * with id 1, "Take medication", daily at 8:00AM and enabled.
 */
package com.lorrelio.reminders

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonArray
import com.lorrelio.AppTest
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.ReminderEditActivity
import com.lorrelio.activity.RemindersActivity
import com.lorrelio.view.MaterialSpinner
import com.lorrelio.view.ToggleSwitch
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RemindersTest : AppTest() {

    // J58: the drawer's Reminders item lists the server's reminders; leaving the screen ends its event
    // registration, and after coming back a row's switch turns the reminder off on the server.
    @Test
    fun listsAndSwitchesReminders() {
        val main = signInMain().get()
        var list = openReminders(main)
        // single() fails unless the list has exactly one row, so this also checks that only the
        // seeded reminder is listed.
        val row = rows(list).single()
        assertEquals("Take medication", row.findViewById<TextView>(R.id.title).text)
        assertEquals("Every day at 8:00AM", row.findViewById<TextView>(R.id.date_time).text)
        assertTrue(row.findViewById<ToggleSwitch>(R.id.enabled_switch).isChecked)

        // The fragment is kept before the drawer replaces it, so its EventBus registration can be
        // checked after it has gone.
        val left = main.currentFragment
        drawer(main, R.id.documents_menu_btn)
        assertFalse(EventBus.getDefault().isRegistered(left))
        // The list is fetched again because the drawer builds a new fragment, and the switch that
        // is clicked belongs to that new list, not the old one.
        list = openReminders(main)
        rows(list).single().findViewById<ToggleSwitch>(R.id.enabled_switch).performClick()
        // This waits first for the server to hold the change, then for the row's switch to show
        // it.
        waitUntil { !serverReminders()[0].asJsonObject["enabled"].asBoolean }
        waitUntil { !rows(list).single().findViewById<ToggleSwitch>(R.id.enabled_switch).isChecked }
        // Turning the reminder off must leave its stored time unchanged.
        assertEquals("8:00AM", serverReminders()[0].asJsonObject["time"].asString)
    }

    // J58: a row bound again to another reminder does not switch the reminder it showed before.
    @Test
    fun reboundRowLeavesPreviousReminder() {
        val main = signInMain().get()
        api("POST", "api/reminders/", """{"title":"Walk","reminder_type_id":3,"frequency_id":2,"time":"7:30AM","enabled":false}""")
        val list = openReminders(main)
        waitUntil { rows(list).size == 2 }
        // The first row's holder is rebound to adapter position 1. The switch state set during
        // binding must not be sent to the server for the reminder the row showed before.
        list.adapter!!.bindViewHolder(list.getChildViewHolder(rows(list)[0]), 1)
        // The test sleeps and then waits, so that any request the rebinding starts has time to
        // reach the server before the check.
        Thread.sleep(500)
        waitUntil { true }
        assertTrue(serverReminders().map { it.asJsonObject }.single { it["id"].asInt == 1 }["enabled"].asBoolean)
    }

    // J59: opened by id alone, as from a notification's link, the reminder is loaded and shown read-only.
    @Test
    fun opensReminderById() {
        signInMain()
        // The intent carries only an id and no reminder object, so the screen must load the
        // reminder itself.
        val edit = Robolectric.buildActivity(ReminderEditActivity::class.java, Intent().putExtra("reminder_id", 1)).setup().get()
        val title = edit.findViewById<EditText>(R.id.title)
        waitUntil { title.text.toString() == "Take medication" }
        assertFalse(title.isEnabled)
        assertEquals("With breakfast", edit.findViewById<EditText>(R.id.notes).text.toString())
        // The form shows "8:00 AM", with a space, while the server stores "8:00AM": the form and
        // the server use different time formats.
        assertEquals("8:00 AM", edit.findViewById<EditText>(R.id.time).text.toString())
        assertEquals(listOf("Medication", "daily"),
            listOf(R.id.reminder_type_spinner, R.id.repeat_spinner).map { edit.findViewById<MaterialSpinner>(it).selectedItem })
    }

    // J59: the FAB opens a new reminder; type, frequency "single", date and time are sent and listed; an
    // existing one opens read-only, is edited after the toolbar's edit and saved with PUT.
    @Test
    fun createsAndEditsReminder() {
        val controller = signInMain()
        val main = controller.get()
        openReminders(main)
        main.findViewById<View>(R.id.fab).performClick()
        val edit = launch<ReminderEditActivity>(nextStarted())
        val day = Calendar.getInstance().apply { add(Calendar.DATE, 3) }
        edit.findViewById<EditText>(R.id.title).setText("Dentist")
        choose(edit, R.id.reminder_type_spinner, "Appointment")
        choose(edit, R.id.repeat_spinner, "single")
        pickDate(edit.findViewById(R.id.date), day)
        pickTime(edit.findViewById(R.id.time), 14, 5)
        // The picker is given 14:05 in 24-hour form, and the form shows it as "2:05 PM".
        assertEquals("2:05 PM", edit.findViewById<EditText>(R.id.time).text.toString())
        shadowOf(edit).clickMenuItem(R.id.action_done)
        waitUntil { edit.isFinishing }
        val sent = serverReminders().map { it.asJsonObject }.single { it["title"].asString == "Dentist" }
        assertEquals("2:05PM", sent["time"].asString)
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time), sent["date"].asString)
        assertEquals(2, sent["reminder_type_id"].asInt)
        assertEquals(1, sent["frequency_id"].asInt)
        assertTrue(sent["enabled"].asBoolean)

        // Pausing and resuming the main screen should make the list read the server again; the
        // wait for two rows checks that "Dentist" now appears.
        controller.pause().resume()
        val list = currentReminders(main)
        waitUntil { rows(list).size == 2 }
        // The row is chosen by its title because the test does not rely on the order of the two
        // rows.
        rows(list).first { it.findViewById<TextView>(R.id.title).text == "Take medication" }.performClick()
        val existing = launch<ReminderEditActivity>(nextStarted())
        val title = existing.findViewById<EditText>(R.id.title)
        assertFalse(title.isEnabled)
        assertEquals(View.VISIBLE, existing.findViewById<View>(R.id.delete_btn).visibility)
        shadowOf(existing).clickMenuItem(R.id.action_edit)
        assertTrue(title.isEnabled)
        title.setText("Take pills")
        shadowOf(existing).clickMenuItem(R.id.action_done)
        waitUntil { existing.isFinishing }
        val saved = serverReminders().map { it.asJsonObject }.single { it["id"].asInt == 1 }
        assertEquals("Take pills", saved["title"].asString)
        // Only the title was edited, so the frequency and time must come back as they were.
        assertEquals(2, saved["frequency_id"].asInt)
        assertEquals("8:00AM", saved["time"].asString)
    }

    // J59 rules: every missing value is flagged at once and nothing is sent; a date is required only for a
    // "single" reminder, and a date picked before switching to a repeating frequency is not sent.
    @Test
    fun requiredFieldsPerFrequency() {
        signInMain()
        // No extras are given, so the form starts empty.
        val edit = Robolectric.buildActivity(ReminderEditActivity::class.java).setup().get()
        shadowOf(edit).clickMenuItem(R.id.action_done)
        assertNotNull(edit.findViewById<TextInputLayout>(R.id.title_input).error)
        assertNotNull(edit.findViewById<TextInputLayout>(R.id.time_input).error)
        assertNotNull(edit.findViewById<MaterialSpinner>(R.id.reminder_type_spinner).error)
        assertNotNull(edit.findViewById<MaterialSpinner>(R.id.repeat_spinner).error)
        // Item 0 of each spinner's adapter is its hint label, not one of the options.
        assertEquals(listOf("Reminder type", "Repeat"),
            listOf(R.id.reminder_type_spinner, R.id.repeat_spinner).map { edit.findViewById<MaterialSpinner>(it).adapter.getItem(0).toString() })

        edit.findViewById<EditText>(R.id.title).setText("Walk")
        choose(edit, R.id.reminder_type_spinner, "Exercise")
        choose(edit, R.id.repeat_spinner, "single")
        // The date panel appears only when the frequency is "single".
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.date_panel).visibility)
        pickTime(edit.findViewById(R.id.time), 7, 30)
        shadowOf(edit).clickMenuItem(R.id.action_done)
        assertNotNull(edit.findViewById<TextInputLayout>(R.id.date_input).error)
        waitUntil { true }
        // When the date is missing, the screen stays open and nothing is sent, so the server still
        // holds only the seeded reminder.
        assertFalse(edit.isFinishing)
        assertEquals(1, serverReminders().size())

        pickDate(edit.findViewById(R.id.date), Calendar.getInstance().apply { add(Calendar.DATE, 1) })
        choose(edit, R.id.repeat_spinner, "weekly")
        assertEquals(View.GONE, edit.findViewById<View>(R.id.date_panel).visibility)
        shadowOf(edit).clickMenuItem(R.id.action_done)
        waitUntil { edit.isFinishing }
        val sent = serverReminders().map { it.asJsonObject }.single { it["title"].asString == "Walk" }
        assertEquals(3, sent["frequency_id"].asInt)
        assertTrue(sent["date"] == null || sent["date"].isJsonNull)
        assertEquals("7:30AM", sent["time"].asString)
    }

    // J60: delete asks first; Cancel keeps the reminder, Delete removes it on the server and closes the screen.
    @Test
    fun deletesReminderAfterConfirmation() {
        val main = signInMain().get()
        rows(openReminders(main)).single().performClick()
        val edit = launch<ReminderEditActivity>(nextStarted())
        edit.findViewById<Button>(R.id.delete_btn).performClick()
        // Each button press is made on the latest dialog, so the dialog is looked up again before
        // the second attempt.
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { !dialog.isShowing }
        assertEquals(1, serverReminders().size())

        edit.findViewById<Button>(R.id.delete_btn).performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(edit.getString(R.string.delete_reminder_confirm), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { edit.isFinishing }
        assertEquals(0, serverReminders().size())
    }

    // J61: RemindersActivity, when started, lists the reminders and its switch turns one off on the server.
    @Test
    fun remindersActivityListsAndSwitches() {
        signInMain()
        // The activity is built directly, with no drawer or MainActivity involved.
        val activity = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { rows(list).size == 1 }
        assertEquals("Every day at 8:00AM", rows(list)[0].findViewById<TextView>(R.id.date_time).text)
        rows(list)[0].findViewById<ToggleSwitch>(R.id.enabled_switch).performClick()
        waitUntil { !serverReminders()[0].asJsonObject["enabled"].asBoolean }
        activity.findViewById<View>(R.id.fab).performClick()
        assertEquals(ReminderEditActivity::class.java.name, nextStarted().component!!.className)
    }

    // ---- helpers ----

    private fun drawer(main: MainActivity, id: Int) {
        main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(id, 0)
        waitUntil { true }
    }

    private fun openReminders(main: MainActivity): RecyclerView {
        drawer(main, R.id.reminders_menu_btn)
        val list = currentReminders(main)
        waitUntil { rows(list).isNotEmpty() }
        return list
    }

    /**
     * The last fragment in the manager is taken to be the screen shown most recently.
     */
    private fun currentReminders(main: MainActivity): RecyclerView =
        main.supportFragmentManager.fragments.last().requireView().findViewById(R.id.recycler_view)

    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates its child views only when it is laid out, so without this call
        // childCount would be 0.
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun choose(activity: ReminderEditActivity, spinnerId: Int, option: String) {
        val spinner = activity.findViewById<MaterialSpinner>(spinnerId)
        // first throws NoSuchElementException if no adapter item equals the option text.
        val index = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == option }
        spinner.setSelection(index)
        layOut(spinner, 200, exact = false)
        waitUntil { true }
    }

    private fun pickDate(field: View, day: Calendar) {
        field.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.MONTH counts from 0, which is the same range updateDate expects, so the value
        // is passed unchanged.
        dialog.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    private fun pickTime(field: View, hour: Int, minute: Int) {
        field.performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The hour is given in 24-hour form, so 14 means 2 PM.
        dialog.updateTime(hour, minute)
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    /** The signed-in user's reminders as the server holds them. */
    private fun serverReminders(): JsonArray = api("GET", "api/reminders/").getAsJsonArray("reminders")
}
