/*
 * Lets the user create, view, edit and delete one reminder, and sends each change to a server as a
 * Volley request. A reminder arrives either as a serialized extra or as an id. An id causes the
 * full reminder list to be fetched and searched; with neither, a blank reminder is started in edit
 * mode. Form choices are held in the *Set fields, and updateView applies the editing and
 * visibility state. onDonePressed validates the form, copies it into the reminder through
 * fillFromView and sends a POST or PUT. Deletion is confirmed in a dialog that posts a
 * DeleteReminderEvent on the EventBus, and onEvent turns that event into a DELETE request.
 */
package com.lorrelio.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TimePicker
import android.widget.Toast
import com.android.volley.Request
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.lorrelio.R
import com.lorrelio.event.DeleteReminderEvent
import com.lorrelio.event.Event
import com.lorrelio.extensions.dateAsString
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.timeAsString
import com.lorrelio.model.Reminder
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.SettingsSingleton
import com.lorrelio.utils.Styling
import com.lorrelio.view.MaterialSpinner
import de.greenrobot.event.EventBus
import java.util.Calendar
import java.util.Date

/**
 * Screen for one reminder; toolbar, loading and the done and edit callbacks come from
 * LorreLioActivity.
 */
class ReminderEditActivity : LorreLioActivity() {
    /**
     * The reminder being shown; it is replaced when a fetch by id succeeds, and fillFromView
     * writes the form into it before saving.
     */
    private var reminder: Reminder? = null

    /**
     * Id from the intent or the reminder, with -1 meaning none; onResponseReminders matches
     * fetched reminders against it.
     */
    private var reminderId = -1

    private lateinit var reminderTypeOptions: List<String>

    private lateinit var reminderFrequencyOptions: List<String>

    private lateinit var activityTitle: String

    /**
     * Display name chosen in the type spinner, or null while unset; it is turned back into an id
     * only in fillFromView.
     */
    private var reminderTypeSet: String? = null

    /**
     * Display name chosen in the repeat spinner; the value "single" shows the date panel, makes
     * the date required and keeps the date when saving.
     */
    private var repeatSet: String? = null

    /**
     * Chosen time, or null when none is chosen or the picker was cancelled; onDonePressed rejects
     * null.
     */
    private var timeSet: Date? = null

    /**
     * Chosen date; it is only saved or required when repeatSet is "single".
     */
    private var dateSet: Date? = null

    /** This object is a reference to the calendar instance for this activity. It's used to
     * set the initial date and time values for the time and date dialogs, and then parse and set
     * those values in their respective views when they change.
     */
    private val calendar: Calendar

    /**
     * Whether the fields are enabled; it also picks the toolbar mode and hides the edit button.
     */
    private var isEditing = false

    /**
     * True only for a reminder not yet saved; it hides the delete button.
     */
    private var isNew = false

    /**
     * The fields we'll be entering information into:
     */
    private lateinit var reminderTypeSpinner: MaterialSpinner

    private lateinit var titleInput: TextInputLayout

    private lateinit var title: EditText

    private lateinit var datePanel: View

    private lateinit var dateInput: TextInputLayout

    private lateinit var date: EditText

    private lateinit var timeInput: TextInputLayout

    private lateinit var time: EditText

    private lateinit var repeatSpinner: MaterialSpinner

    private lateinit var notes: EditText

    private lateinit var deleteButton: Button


    /**
     * The calendar is created once per activity and reused by both pickers, so a date picked keeps
     * the last hour and minute, and the reverse.
     */
    init {
        calendar = Calendar.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminder_edit)

        // Set our reminder type options and frequency options
        reminderTypeOptions = SettingsSingleton.getInstance().reminderTypeOptions
        // These lists feed the spinner adapters and must be set before updateSpinner runs.
        reminderFrequencyOptions = SettingsSingleton.getInstance().reminderFrequencyOptions

        // Check to see if we have a serializable reminder object in our intent extras
        reminder = intent.getSerializableExtra(ARG_REMINDER) as Reminder?
        if(reminder == null) {
            // When no reminder object was passed, an id alone may be passed under "reminder_id".
            reminderId = intent.getIntExtra("reminder_id", -1)
            // The fetch runs asynchronously, so the code below still sees a null reminder and sets
            // up a new one. onResponseReminders later replaces it if the id is found.
            if(reminderId != -1) {
                // User is accessing an existing reminder but we don't have the reminder object
                getReminder()
            }
        }
        else {
            // A passed reminder without an id is treated as having no id.
            reminderId = reminder!!.id ?: -1
        }

        if(reminder == null) {
            // User is making a new reminder
            reminder = Reminder()
            activityTitle = getString(R.string.reminder_new)
            reminder!!.enabled = true
            isNew = true
            isEditing = true
        }
        else {
            // User is viewing an existing reminder
            activityTitle = getString(R.string.reminder_existing)
            isNew = false
            // An existing reminder opens read-only unless the caller passed isEditing as true.
            isEditing = intent.extras != null && intent.extras!!.getBoolean("isEditing", false)
        }

        // Find our views
        reminderTypeSpinner = findViewById(R.id.reminder_type_spinner)
        titleInput = findViewById(R.id.title_input)
        title = findViewById(R.id.title)
        datePanel = findViewById(R.id.date_panel)
        dateInput = findViewById(R.id.date_input)
        date = findViewById(R.id.date)
        timeInput = findViewById(R.id.time_input)
        time = findViewById(R.id.time)
        repeatSpinner = findViewById(R.id.repeat_spinner)
        notes = findViewById(R.id.notes)
        deleteButton = findViewById(R.id.delete_btn)

        // Sort out how we're displaying our views
        updateView()
        // Typing clears the required-field error left by onDonePressed and refreshes the toolbar.
        title.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                titleInput.error = null
                updateToolbar()
            }
            override fun afterTextChanged(editable: Editable) {}
        })
        title.setText(reminder!!.title)
        notes.setText(reminder!!.notes)

        deleteButton.setOnClickListener {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle(getString(R.string.delete_reminder_title))
            dialog.setMessage(getString(R.string.delete_reminder_confirm))
            // The confirm button only posts the event; the request itself is sent by onEvent.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete_reminder_positive)) { _, _ ->
                // Delete the user's reminder
                dialog.dismiss()
                EventBus.getDefault().post(DeleteReminderEvent(reminder))
            }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.delete_reminder_negative)) { _, _ ->
                // Hide the dialog
                dialog.dismiss()
            }
            dialog.show()
            Styling.alertDialogPreferNegative(this, dialog)
        }

        // Set our time TextView
        if(reminder!!.time == null) {
            // Rounds the current time down to a five-minute boundary and then adds five minutes.
            // For example, 14:37 gives minuteMod 2, becomes 14:35 and then 14:40; at 14:35
            // minuteMod is 0, so the result is 14:40.
            calendar.time = Date()
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val minuteMod = calendar[Calendar.MINUTE] % 5
            if(minuteMod > 0) {
                calendar.add(Calendar.MINUTE, -minuteMod)
            }

            calendar.add(Calendar.MINUTE, 5)
        }
        else
        {
            calendar.time = reminder!!.time!!
        }
        // The field stays empty and timeSet stays null for a reminder without a time, so a time
        // must still be picked.
        time.setText(reminder!!.time?.timeAsString())
        timeSet = reminder!!.time

        // Don't open the on-screen keyboard when the time TextView is selected
        time.keyListener = null
        time.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                timePickerDialog()
            }
        }
        time.setOnClickListener { timePickerDialog() }

        // Set our date TextView
        if(reminder!!.date == null) {
            // The calendar is reassigned here, overwriting the value set in the time block, so
            // both pickers start from this value.
            calendar.time = Date()
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
        }
        else
        {
            calendar.time = reminder!!.date!!
        }
        date.setText(reminder!!.date?.dateAsString())
        dateSet = reminder!!.date

        // Don't open the on-screen keyboard when the date TextView is selected
        date.keyListener = null
        date.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                datePickerDialog()
            }
        }
        date.setOnClickListener { datePickerDialog() }

        reminderTypeSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Set the reminder type value; the adapter's first item is the spinner hint
                reminderTypeSet = if(position >= 0) parent.adapter.getItem(position + 1) as String else null
                reminderTypeSpinner.setError(null)

                updateView()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
                // NO-OP
            }
        }
        // Preselects the reminder's current type, converted from its id to a display name.
        updateSpinner(reminderTypeSpinner, reminderTypeOptions, SettingsSingleton.getInstance().reminderTypeNameFromId(reminder?.reminderTypeId))

        repeatSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                repeatSet = if(position >= 0) parent.adapter.getItem(position + 1) as String else null
                repeatSpinner.setError(null)

                updateView()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
                // NO-OP
            }
        }
        updateSpinner(repeatSpinner, reminderFrequencyOptions, SettingsSingleton.getInstance().reminderFrequencyNameFromId(reminder?.frequencyId))
    }

    /**
     * Shows the loading state and fetches every reminder, because the reminder is looked up from
     * the whole list. On failure the loader is hidden and a toast shows the error; the blank
     * new-reminder form stays in place.
     */
    private fun getReminder() {
        showLoading(true)

        val url = getString(R.string.base_server_url) + getString(R.string.reminders_endpoint)
        val request = AsyncRequest(Request.Method.GET,
                url,
                null,
                {
                    response -> onResponseReminders(response)
                },
                {
                    error ->
                    showLoading(false)
                    Toast.makeText(this@ReminderEditActivity, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
                })
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    private fun onResponseReminders(response: JsonElement) {
        // The array is read from the key named by the reminders_wrapper string resource, then
        // parsed with Gson.
        val remindersWrapper = response.asJsonObject.getAsJsonArray(getString(R.string.reminders_wrapper))
        val reminders = Gson().fromJson(remindersWrapper, Array<Reminder>::class.java).toMutableList()
        var success = false
        for(candidate in reminders) {
            // A linear search stops at the first match on reminderId. If nothing matches, the form
            // stays as a new reminder and only the loader is hidden.
            if(candidate.id == reminderId) {
                // Update the reminder with the found value
                reminder = candidate
                success = true
                break
            }
        }
        showLoading(false)

        if(success) {
            activityTitle = getString(R.string.reminder_existing)
            isNew = false
            // A fetched reminder always opens read-only, whatever isEditing extra the intent
            // carried.
            isEditing = false
            // The fields were set up for a new reminder, so they are filled from the loaded one.
            title.setText(reminder!!.title)
            notes.setText(reminder!!.notes)
            // Only a present date moves the calendar; a missing date leaves the calendar as
            // onCreate set it.
            reminder!!.date?.let { calendar.time = it }
            time.setText(reminder!!.time?.timeAsString())
            timeSet = reminder!!.time
            date.setText(reminder!!.date?.dateAsString())
            dateSet = reminder!!.date
            updateSpinner(reminderTypeSpinner, reminderTypeOptions, SettingsSingleton.getInstance().reminderTypeNameFromId(reminder?.reminderTypeId))
            updateSpinner(repeatSpinner, reminderFrequencyOptions, SettingsSingleton.getInstance().reminderFrequencyNameFromId(reminder?.frequencyId))
            updateView()
        }
    }

    /**
     * Re-applies the toolbar and field state each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        updateView()
    }

    private fun timePickerDialog() {
        timeInput.error = null
        hideSoftKeyboard(rootView)

        // Writes the picked hour and minute into the shared calendar. timeSet therefore also
        // carries the calendar's current date part.
        val picker = TimePickerDialog(this, R.style.timepicker, { _: TimePicker, hour: Int, minute: Int ->
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            timeSet = calendar.time
        }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false)

        // The field text is only rewritten while timeSet is non-null, so a cancel, which clears
        // timeSet, leaves the text as it was.
        picker.setOnDismissListener {
            if(timeSet != null) {
                // User has selected a proper time, update time field
                time.setText(calendar.time.timeAsString())
            }
        }
        picker.setOnCancelListener { timeSet = null }
        picker.show()
    }


    private fun datePickerDialog() {
        dateInput.error = null
        hideSoftKeyboard(rootView)

        // The month passed here is the Calendar month, which counts from zero, and it is stored
        // back unchanged.
        val picker = DatePickerDialog(this, R.style.datepicker, { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
            calendar[Calendar.YEAR] = year
            calendar[Calendar.MONTH] = month
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            dateSet = calendar.time
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])

        picker.setOnDismissListener {
            if(dateSet != null) {
                // User has selected a proper date, update date field
                date.setText(calendar.time.dateAsString())
            }
        }
        picker.setOnCancelListener { dateSet = null }
        // Dates before the current moment cannot be picked.
        picker.datePicker.minDate = System.currentTimeMillis()
        picker.show()
        Styling.datePickerPreferPositive(this, picker)
    }

    /**
     * Hides the on-screen keyboard for rootView's window; nothing happens if the input service is
     * unavailable.
     */
    private fun hideSoftKeyboard(view: View?) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    /**
     * The edit button is shown only while viewing, so pressing it is the way from read-only into
     * edit mode.
     */
    private fun updateToolbar() {
        setupToolbar(true, isEditing, activityTitle)
        showExitButton(true)
        showEditButton(!isEditing)
    }

    /**
     * Syncs the whole form with isEditing, isNew and repeatSet; both spinner listeners and
     * onResume call it.
     */
    private fun updateView() {
        updateToolbar()

        // Visibility of the date panel
        val visibleDatePanel = repeatSet == "single"
        if(visibleDatePanel) {
            datePanel.makeVisible()
        } else {
            datePanel.makeGone()
        }
        reminderTypeSpinner.isEnabled = isEditing
        title.isEnabled = isEditing
        date.isEnabled = isEditing
        time.isEnabled = isEditing
        repeatSpinner.isEnabled = isEditing
        notes.isEnabled = isEditing
        deleteButton.visibility = if(isNew) View.GONE else View.VISIBLE
    }

    /**
     * Converts the chosen display names back to ids through SettingsSingleton and copies the text
     * fields. The date is only kept for "single" reminders and is otherwise cleared to null.
     */
    private fun fillFromView(r: Reminder?) {
        r?.reminderTypeId = SettingsSingleton.getInstance().idFromReminderTypeName(reminderTypeSet)
        r?.title = title.text.toString()
        r?.date = if(repeatSet == "single") dateSet else null
        r?.time = timeSet
        r?.frequencyId = SettingsSingleton.getInstance().idFromReminderFrequencyName(repeatSet)
        r?.notes = notes.text.toString()
    }

    override fun onBackPressed() {
        // Marks the result as cancelled so the caller can tell it apart from a successful save.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onDonePressed() {
        // Every check runs before returning, so all missing fields show their errors at once. For
        // example, a blank title and no time give a cancel count of 2.
        var cancel = 0
        if (title.text.toString().isEmpty()) {
            // Verify we have a title
            titleInput.error = getString(R.string.error_field_required)
            cancel++
        }
        if (reminderTypeSet == null) {
            reminderTypeSpinner.setError(getString(R.string.error_field_required))
            cancel++
        }
        if(repeatSet == null) {
            repeatSpinner.setError(getString(R.string.error_field_required))
            cancel++
        }
        if(repeatSet == "single" && dateSet == null) {
            // Verify we have a date for *single* reminders
            dateInput.error = getString(R.string.error_field_required)
            cancel++
        }
        if (timeSet == null) {
            // Verify we have a timeSet
            timeInput.error = getString(R.string.error_field_required)
            cancel++
        }
        if (cancel > 0) {
            return
        }

        // Construct our reminder to send to server
        fillFromView(reminder)

        var url = getString(R.string.reminders_endpoint)
        // An existing reminder is addressed by appending its id to the endpoint; for id 42 the
        // path is the endpoint followed by 42, sent as a PUT.
        if(reminder?.id != null) {
            // Amending an existing reminder
            url += reminder?.id
        }
        url = getString(R.string.base_server_url) + url

        // The request body is the whole reminder serialized by Gson, including fields the form
        // does not edit, such as enabled.
        val reminderJson = Gson().toJsonTree(reminder)
        val request = AsyncRequest(
                if(reminder?.id == null) Request.Method.POST else Request.Method.PUT,
                url,
                reminderJson,
                {
                    _ ->
                    // Successfully saved reminder
                    setResult(Activity.RESULT_OK)
                    finish()
                },
                { _ ->
                    Toast.makeText(this@ReminderEditActivity, "There was an error adding a new reminder", Toast.LENGTH_LONG).show()
                    // A failed save still finishes the screen, with a cancelled result and a
                    // toast.
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                })
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Switches into edit mode: it enables the fields and hides the edit button.
     */
    override fun onEditPressed() {
        super.onEditPressed()
        showEditButton(false)
        isEditing = true
        updateView()
    }

    /**
     * Installs a fresh adapter and selects the item matching initValue. A missing or null value
     * gives index -1, so selection 0 is set.
     */
    private fun updateSpinner(spinner: MaterialSpinner, array: List<String>, initValue: String?) {
        val adapter = getSpinnerAdapter(array)
        spinner.adapter = adapter
        Log.i(TAG, indexOf(adapter, initValue).toString())
        spinner.setSelection(indexOf(adapter, initValue) + 1)
    }

    /**
     * Compares each adapter item to value with equals and returns the first match, or -1 when
     * there is none.
     */
    private fun indexOf(adapter: ArrayAdapter<*>, value: Any?) : Int {
        for(idx in 0 until adapter.count) {
            if(adapter.getItem(idx) == value) {
                return idx
            }
        }

        return -1
    }

    private fun getSpinnerAdapter(array: List<String>) : ArrayAdapter<String> {
        // The same dropdown layout is used for both the closed spinner and its open list.
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, array)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        return adapter
    }

    @Event
    fun onEvent(event: DeleteReminderEvent) {
        val reminder = event.reminder
        if(reminder != null) {
            val request = AsyncRequest(Request.Method.DELETE,
                    getString(R.string.base_server_url) + getString(R.string.reminders_endpoint) + reminder.id,
                    null,
                    {
                        _ -> showLoading(false)
                        // After a successful delete the screen finishes without setting a result.
                        finish()
                    },
                    {
                        error ->
                        showLoading(false)
                        Toast.makeText(this@ReminderEditActivity, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
                    })
            RequestSingleton.getInstance(this).addToRequestQueue(request)
            // The loader is shown after the request is queued; the response callbacks hide it
            // again.
            showLoading(true)
        }
    }

    companion object {

        /**
         * Intent extra key under which a serialized Reminder may be passed.
         */
        const val ARG_REMINDER = "reminder"

        /**
         * Log tag; updateSpinner logs each looked-up index under it.
         */
        val TAG: String = ReminderEditActivity::class.java.simpleName
    }
}
