/*
 * Loads the user's reminders from the server into a RecyclerView and lets the user toggle them or
 * add a new one. onResume calls updateView, which sends a GET, refills the shared reminders list
 * in place and notifies the adapter; onPause cancels that request. Toggles arrive as
 * EnableReminderEvent through the EventBus registration held between onCreateView and
 * onDestroyView. Each toggle is sent as a PUT and then reloads the list. The request field tracks
 * at most one pending GET, so a new load cancels the one before it.
 */
package com.lorrelio.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.lorrelio.R
import com.lorrelio.activity.ReminderEditActivity
import com.lorrelio.adapter.ReminderAdapter
import com.lorrelio.event.EnableReminderEvent
import com.lorrelio.event.Event
import com.lorrelio.extensions.changeFab
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.model.Reminder
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.FragmentLifeCycle
import de.greenrobot.event.EventBus

class RemindersFragment : LorreLioFragment(), FragmentLifeCycle {
    companion object {
        fun newInstance(): RemindersFragment {
            return RemindersFragment()
        }


        /**
         * Marks the instance as top-level, which makes onResume hide the sliding tabs and the
         * multiple-communities view.
         */
        fun newInstanceTopFragment(): RemindersFragment {
            val fragment = RemindersFragment()
            fragment.topLevelFragment = true
            return fragment
        }
    }


    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ReminderAdapter
    private lateinit var emptyState: View
    private lateinit var loading: View
    /**
     * The GET now in flight, or null. It is set before enqueuing and cleared in both callbacks, in
     * onPause, and when updateView cancels it.
     */
    private var request: AsyncRequest? = null
    private lateinit var reminders: MutableList<Reminder>
    private var topLevelFragment: Boolean = false
    

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_reminders, container, false)
        EventBus.getDefault().register(this)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Created empty on each view creation; updateView then fills this same list with clear and
        // addAll before notifying the adapter.
        reminders = mutableListOf()
        adapter = ReminderAdapter(requireActivity(), reminders)
        recyclerView.adapter = adapter
        emptyState = view.findViewById(R.id.empty_state)
        loading = view.findViewById(R.id.loading)

        return view
    }


    private fun updateView() {
        // A pending load is cancelled and replaced without touching the spinner. With no load
        // pending, the spinner appears only when nothing is on screen, so refreshing an existing
        // list keeps it visible.
        request?.let {
            it.cancel()
            request = null
        } ?: run {
            if (reminders.isEmpty()) showLoading(true)
        }
        val url = getString(R.string.base_server_url) + getString(R.string.reminders_endpoint)
        val newRequest = AsyncRequest(Request.Method.GET, url, null, { response ->
            showLoading(false)
            val jsonObject = response.asJsonObject
            // The reminders sit in an array under the key named by reminders_wrapper in the
            // top-level JSON object, and Gson maps that array to Reminder objects.
            val array = jsonObject.getAsJsonArray(getString(R.string.reminders_wrapper))
            val remindersArray = Gson().fromJson(array, Array<Reminder>::class.java)
            reminders.clear()
            reminders.addAll(remindersArray.asList())
            adapter.notifyDataSetChanged()
            // Recomputed here because showLoading(false) above ran before the list was replaced,
            // so it judged emptiness on the old contents.
            emptyState.visibility = if (reminders.isEmpty()) View.VISIBLE else View.GONE
            request = null
        }, { error ->
            showLoading(false)
            Toast.makeText(
                activity,
                ErrorMessageUtils.getErrorMessage(error),
                Toast.LENGTH_LONG
            ).show()
            request = null

        })
        request = newRequest
        RequestSingleton.getInstance(requireActivity()).addToRequestQueue(newRequest)
    }


    override fun onDestroyView() {
        // Paired with the register in onCreateView, so a recreated view registers once again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }


    override fun onPause() {
        super.onPause()
        request?.cancel()
        request = null
    }


    override fun onResume() {
        super.onResume()
        if (this.topLevelFragment) {
            makeSlidingTabsGone()
            makeMultipleCommunitiesGone()
        }
        updateView()
    }


    override fun showLoading(show: Boolean) {
        if (show) {
            emptyState.makeGone()
            loading.makeVisible()
        } else {
            emptyState.visibility = if (reminders.isEmpty()) View.VISIBLE else View.GONE
            loading.makeGone()
        }
    }


    @Event
    fun onEvent(event: EnableReminderEvent) {
        // A null reminder makes the event a no-op. Otherwise the reminder is changed in place and
        // sent whole as JSON to the endpoint with its id appended, so id 42 gives base_server_url
        // + reminders_endpoint + "42".
        event.reminder?.let { reminder ->
            reminder.isEnabled = event.isEnabled
            val url =
                getString(R.string.base_server_url) + getString(R.string.reminders_endpoint) + reminder.id
            val json = Gson().toJsonTree(reminder)
            // This local value shadows the request field, so the PUT is not tracked and onPause
            // does not cancel it. Both outcomes reload the list, so the toggles match the server's
            // state.
            val request =
                AsyncRequest(Request.Method.PUT, url, json, { _ ->
                    updateView()
                }, { error ->
                    updateView()
                    Toast.makeText(
                        activity,
                        ErrorMessageUtils.getErrorMessage(error),
                        Toast.LENGTH_LONG
                    ).show()
                })
            RequestSingleton.getInstance(requireActivity()).addToRequestQueue(request)
        }
    }
    

    override fun styleFab(fab: FloatingActionButton?) {
        fab?.changeFab(R.color.fab_tint, R.drawable.icon_plus_dark)
    }
    
    
    override fun onFabClicked() {
        startActivity(Intent(activity, ReminderEditActivity::class.java))
    }
}
