/*
 * Shows the user's reminders loaded from the server and lets them switch a reminder on or off.
 * Every onResume calls updateView, which queues a GET, and its callbacks refill the list that was
 * handed to the adapter. An EnableReminderEvent sends the changed reminder with a PUT, and then
 * reloads through the same path. remindersRequest holds the pending GET, so that onPause can
 * cancel it and a new updateView can replace it.
 */
package com.lorrelio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.lorrelio.R
import com.lorrelio.adapter.ReminderAdapter
import com.lorrelio.event.EnableReminderEvent
import com.lorrelio.event.Event
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.slideClose
import com.lorrelio.model.Reminder
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils

class RemindersActivity : LorreLioActivity() {

    companion object {
        val TAG: String = RemindersActivity::class.java.simpleName
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var content: View
    private lateinit var loading: View
    private lateinit var emptyState: View
    private lateinit var fab: FloatingActionButton

    private lateinit var adapter: ReminderAdapter
    /**
     * Created once in onCreate and passed to the adapter; each load clears and refills this same
     * instance rather than assigning a new list.
     */
    private lateinit var reminders: MutableList<Reminder>
    /**
     * The GET in flight, or null; it is set when queued and reset by its own callbacks, by
     * onPause, and by updateView before a replacement is queued.
     */
    private var remindersRequest: AsyncRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reminders)
        setupToolbar(true, false, R.string.reminders)

        content = findViewById(R.id.content)

        recyclerView = findViewById(R.id.recycler_view)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        reminders = mutableListOf()
        adapter = ReminderAdapter(this, reminders)
        recyclerView.adapter = adapter

        emptyState = findViewById(R.id.empty_state)
        loading = findViewById(R.id.loading)

        fab = findViewById(R.id.fab)
        fab.setOnClickListener {
            val intent = Intent(this, ReminderEditActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        fab.hide()
        // Cancelling here stops a late response from touching views while the screen is paused;
        // onResume then starts a fresh load.
        remindersRequest?.cancel()
        remindersRequest = null
    }

    override fun onResume() {
        super.onResume()
        fab.show()
        updateView()
    }

    private fun updateView() {
        // A pending load is cancelled and replaced without showing the spinner. Only a fresh load
        // into an empty list shows the loading view, so refreshing rows already on screen happens
        // quietly.
        if (remindersRequest != null) {
            remindersRequest?.cancel()
            remindersRequest = null
        } else {
            if (reminders.isEmpty()) {
                showLoading(true)
            }
        }

        val url = getString(R.string.base_server_url) + getString(R.string.reminders_endpoint)
        val request = AsyncRequest(Request.Method.GET, url, null, {
            showLoading(false)

            // The response is an object whose array sits under the key in
            // R.string.reminders_wrapper; this local shadows the field, hence this.reminders
            // below.
            val reminders = it.asJsonObject.getAsJsonArray(getString(R.string.reminders_wrapper))
            val array = Gson().fromJson(reminders, Array<Reminder>::class.java)

            this.reminders.clear()
            this.reminders.addAll(array.toList())
            adapter.notifyDataSetChanged()

            // showLoading(false) ran before the refill and judged the old list, so the empty state
            // is worked out again from the new contents.
            this.emptyState.visibility = if (this.reminders.isEmpty()) View.VISIBLE else View.GONE

            remindersRequest = null

        }, { error ->
            showLoading(false)

            val errorMessage = ErrorMessageUtils.getErrorMessage(error)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()

            remindersRequest = null
        })
        remindersRequest = request

        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * A null reminder is ignored. Otherwise the reminder object is changed locally before the PUT,
     * and both callbacks reload the whole list from the server.
     */
    @Event
    fun onEvent(event: EnableReminderEvent) {
        val reminder = event.reminder

        reminder?.let {
            it.isEnabled = event.isEnabled

            // The id is appended straight onto the endpoint string, so that string must carry any
            // separator.
            val url = getString(R.string.base_server_url) +
                    getString(R.string.reminders_endpoint) + it.id

            val reminderJson = Gson().toJsonTree(it)
            val request = AsyncRequest(
                Request.Method.PUT,
                url,
                reminderJson,
                {
                    updateView()
                },
                { error ->
                    updateView()
                    // The reload queued just before this message replaces the locally toggled flag
                    // with whatever the server still holds.
                    Toast.makeText(this, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
                }
            )
            RequestSingleton.getInstance(this).addToRequestQueue(request)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        slideClose()
    }

    /**
     * While loading, only the spinner is visible; afterwards the content comes back, and the empty
     * state shows only if the list has no reminders.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            content.makeGone()
            emptyState.makeGone()
            loading.makeVisible()
        } else {
            content.makeVisible()
            emptyState.visibility = if (reminders.isEmpty()) View.VISIBLE else View.GONE
            loading.makeGone()
        }
    }

}
