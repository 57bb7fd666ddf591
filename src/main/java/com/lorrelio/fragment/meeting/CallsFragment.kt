/*
 * Shows the user's meetings fetched from the server and refreshes them every two minutes while the
 * fragment is resumed. onResume schedules a self-reposting runnable on the main handler that calls
 * updateView, which queues a GET request through RequestSingleton. On success, initMeetings parses
 * the JSON, attaches users to meetings by id, and hands the new list to the adapter. onPause
 * cancels any in-flight request and removes the runnable, so neither the pending request nor the
 * next refresh outlives the pause. showLoading switches between the loading view, the content and
 * the empty state.
 */
package com.lorrelio.fragment.meeting

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.error.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.adapter.MeetingAdapter
import com.lorrelio.extensions.changeFab
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeInvisible
import com.lorrelio.extensions.makeVisible
import com.lorrelio.fragment.LorreLioFragment
import com.lorrelio.model.Meeting
import com.lorrelio.model.User
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton

class CallsFragment : LorreLioFragment(), FragmentLifeCycle {
    /**
     * Set only by newInstanceTopFragment; when true, onResume hides the sliding tabs and the
     * multiple-communities view.
     */
    private var topLevelFragment: Boolean = false
    private val handler = Handler()
    /**
     * Kept so onPause can remove the repeating callback; null whenever no refresh cycle is
     * scheduled.
     */
    private var runnable : Runnable? = null

    private lateinit var content : View
    private lateinit var emptyState : View
    private lateinit var emptyText : TextView
    private lateinit var loading : View
    /**
     * Non-null only between dispatching a request and receiving its response or error; updateView
     * uses this to decide whether the loading state is already showing.
     */
    private var request : AsyncRequest? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MeetingAdapter
    /**
     * Replaced, not mutated, by initMeetings, so the adapter must be handed the new list each
     * time; the initial empty list is what onCreateView gives the adapter.
     */
    private var meetingList: MutableList<Meeting> = mutableListOf()

    private fun initMeetings(response: JsonObject) {
        val gson = Gson()
        // Users from both arrays share one map keyed by id, so an id present in both keeps the
        // requesting_users entry, because that array is read second.
        val users = mutableMapOf<Int, User>()

        val requestedUsersArray = response.getAsJsonArray("requested_users")
        if (requestedUsersArray != null && 0 < requestedUsersArray.size()) {
            for (i in 0..< requestedUsersArray.size()) {
                val user = gson.fromJson(requestedUsersArray.get(i), User::class.java)
                users[user.id] = user
            }
        }
        val requestingUsersArray = response.getAsJsonArray("requesting_users")
        if (requestingUsersArray != null && 0 < requestingUsersArray.size()) {
            for (i in 0..< requestingUsersArray.size()) {
                val user = gson.fromJson(requestingUsersArray.get(i), User::class.java)
                users[user.id] = user
            }
        }

        val array = response.getAsJsonArray("meetings")
        val meetingUpcomingList = mutableListOf<Meeting>()
        // The field points at a fresh list before filling, so a missing or empty "meetings" array
        // leaves an empty list and the empty state shows.
        meetingList = meetingUpcomingList

        if (array != null && 0 < array.size()) {
            for (i in 0..< array.size()) {
                val meeting = gson.fromJson(array.get(i), Meeting::class.java)
                // A meeting whose user id appears in neither array gets null for nurse or
                // requester.
                meeting.nurse = users[meeting.requestedUserId]
                meeting.requester = users[meeting.requestingUserId]
                meetingList.add(meeting)
            }
        }

        adapter.setMeetingList(meetingList)
        adapter.notifyDataSetChanged()

        updateEmptyText()
    }

    private fun updateEmptyText() {
        val user = UserSingleton.getInstance().user
        // With a non-empty list the text is left as is; showLoading hides the empty state in that
        // case anyway.
        if (meetingList.isEmpty()) {
            if (user?.isPatient() == true) {
                emptyText.setText(R.string.meetings_empty_list)
            } else {
                emptyText.setText(R.string.meetings_empty_list_not_patient)
            }
        }
    }

    companion object {
        fun newInstance(): CallsFragment {
            return CallsFragment()
        }

        fun newInstanceTopFragment(): CallsFragment {
            val fragment = CallsFragment()
            fragment.topLevelFragment = true
            return fragment
        }
    }

    override fun getTitle(): String {
        return LorreLioApplication.getContext().getString(R.string.contact_calls_title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_calls, container, false)

        content = rootView.findViewById(R.id.content)
        recyclerView = rootView.findViewById(R.id.recycler_view)

        val layoutManager = LinearLayoutManager(rootView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)

        adapter = MeetingAdapter(activity, meetingList)

        recyclerView.setAdapter(adapter)

        emptyState = rootView.findViewById(R.id.empty_state)
        emptyText = rootView.findViewById(R.id.empty_text)

        loading = rootView.findViewById(R.id.loading)

        val callingHours = getString(R.string.calling_hours_2)
        // The case-insensitive match also hides the calling hours for values such as "Anytime".
        if (callingHours.equals("anytime", ignoreCase = true)) {
            makeInvisible(rootView.findViewById<View>(R.id.calling_hours))
        }
        // Sets the empty-state wording before any response arrives, since meetingList may still be
        // empty here.
        updateEmptyText()
        return rootView
    }

    override fun onPause() {
        super.onPause()
        if (request != null) {
            request!!.cancel()
        }
        request = null
        // Removal is required because the runnable reposts itself; otherwise refreshes would
        // continue while paused.
        runnable?.let {
            handler.removeCallbacks(it)
            runnable = null
        }
    }

    override fun onResume() {
        super.onResume()
        if(topLevelFragment){
            makeSlidingTabsGone()
            makeMultipleCommunitiesGone()
        }

        runnable = object : Runnable {
            override fun run() {
                updateView();
                // Reposting at the end of each run forms the cycle: 1000 * 60 * 2 = 120000 ms
                // between refreshes.
                handler.postDelayed(this, 1000 * 60 * 2) // 2 minutes
            }
        }
        // post runs the first refresh on the next main-loop pass instead of waiting two minutes.
        handler.post(runnable!!);

        showLoading(true)
    }

    fun updateView() {
        // An overlapping refresh cancels the older request and keeps the loading view as it is;
        // only a fresh start switches to loading.
        if (request != null) {
            request!!.cancel()
            request = null
        } else {
            showLoading(true)
        }

        val url = getString(R.string.base_server_url) + getString(R.string.meeting_endpoint);
        request = AsyncRequest(Request.Method.GET,
            url,
            null,
            { response: JsonElement ->
                val result = response.getAsJsonObject();

                initMeetings(result);

                showLoading(false)
                // Clearing the field lets the next updateView show the loading view again.
                request = null;
            },
            { error: VolleyError ->
                Toast.makeText(
                    this@CallsFragment.getActivity(),
                    ErrorMessageUtils.getErrorMessage(error),
                    Toast.LENGTH_LONG
                ).show();

                // Even on error the content is shown again, along with the empty state if no
                // meetings were loaded before.
                showLoading(false)
                request = null;
            },
        )
        RequestSingleton.getInstance(activity as Activity).addToRequestQueue(request)
    }

    override fun styleFab(fab: FloatingActionButton?) {
        // A null fab is ignored.
        if (fab != null) {
            fab.changeFab(R.color.fab_tint, R.drawable.icon_plus_dark)
        }
    }

    override fun onFabClicked() {
        // Opens the new-meeting screen from the path resource.
        startActivity(IntentUtils.getIntent(activity, R.string.new_meeting_path))
    }

    override fun showLoading(show : Boolean) {
        if (show) {
            makeGone(content)
            makeGone(emptyState)
            makeVisible(loading)
        } else {
            makeVisible(content)
            // The empty state is shown only when the latest load produced no meetings.
            emptyState.visibility = if (meetingList.isEmpty()) View.VISIBLE else View.GONE
            makeGone(loading)
        }
    }
}
