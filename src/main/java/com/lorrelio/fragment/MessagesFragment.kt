/*
 * Shows the user's conversations in a list and reloads them from the server on a repeating timer
 * while the fragment is resumed. onResume starts a Handler loop that runs updateView at once and
 * then every two minutes, and onPause stops the loop and cancels any request in flight. updateView
 * sends a GET through AsyncRequest and the shared request queue. On success, the raw JSON is
 * stored and passed to initConversations, which filters the conversations, joins them to users and
 * latest messages by id, and refreshes the adapter. showLoading switches between the spinner and
 * the content or empty state, and the stored payload is passed to the new-conversation screen when
 * the FAB is clicked.
 */
package com.lorrelio.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.error.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.adapter.ConversationAdapter
import com.lorrelio.extensions.changeFab
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.model.Conversation
import com.lorrelio.model.Message
import com.lorrelio.model.User
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton
import android.widget.Toast

class MessagesFragment : LorreLioFragment(), FragmentLifeCycle {
    /**
     * Bound to the looper of the thread that constructs the fragment; the refresh runnable is
     * posted here and removed in onPause.
     */
    private val handler = Handler()
    private var runnable: Runnable? = null
    private var conversationList: MutableList<Conversation> = ArrayList()
    /**
     * Set only by newInstanceTopFragment; when true, onResume hides the tab strip and the
     * communities view.
     */
    private var topLevelFragment = false
    private lateinit var adapter: ConversationAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var content: View
    private lateinit var emptyState: View
    private lateinit var loading: View
    private lateinit var emptyText: TextView
    private lateinit var conversationWelcomeMessage: TextView
    /**
     * The last successful payload, kept for onFabClicked; it stays null until the first load
     * succeeds.
     */
    private var response: JsonElement? = null
    /**
     * Non-null only while a load is in flight; both callbacks and onPause reset it, and updateView
     * checks it to decide whether to cancel.
     */
    private var request: AsyncRequest? = null

    override fun getTitle(): String {

        return LorreLioApplication.getContext().getString(R.string.contact_messages_title)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.fragment_meetings, container, false)
        content = v.findViewById(R.id.content)
        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        adapter = ConversationAdapter(activity, conversationList)
        recyclerView.adapter = adapter

        emptyState = v.findViewById(R.id.empty_state)
        emptyText = v.findViewById(R.id.empty_text)
        conversationWelcomeMessage = v.findViewById(R.id.conversation_welcome_message)
        loading = v.findViewById(R.id.loading)

        recyclerView.adapter = adapter

        // Sets the empty-state wording before any data arrives, since conversationList starts
        // empty.
        updateEmptyText()

        return v
    }

    override fun onPause() {
        super.onPause()

        // Cancelling here keeps late callbacks from updating views after the fragment leaves the
        // screen.
        request?.cancel()
        request = null

        if (runnable != null) {
            handler.removeCallbacks(runnable!!)
            runnable = null
        }
    }

    override fun onResume() {
        super.onResume()

        if (topLevelFragment) {
            makeSlidingTabsGone()
            makeMultipleCommunitiesGone()
        }

        // The runnable schedules itself again, so a single post in onResume keeps the refresh
        // going until onPause removes it.
        runnable = object : Runnable {
            override fun run() {
                updateView()
                // 2 * 60 * 1000 = 120000 ms, a two-minute refresh period.
                handler.postDelayed(this, 2 * 60 * 1000.toLong())
            }
        }
        handler.post(runnable!!)
        showLoading(true)
    }

    private fun updateView() {

        // A load still pending when the timer fires is cancelled and replaced, so at most one runs
        // at a time; the spinner is turned on only when nothing was pending.
        if (request != null) {

            request?.cancel()
            request = null

        } else {

            showLoading(true)

        }

        // Captured once so the error callback shows its Toast on the same Activity the request was
        // queued with.
        val context = activity

        val url = getString(R.string.base_server_url) + getString(R.string.conversation_endpoint)

        request = AsyncRequest(
                method = Request.Method.GET,
                url = url,
                params = null,
                responseCallback = { response: JsonElement ->
                    this.response = response
                    initConversations(response)
                    showLoading(false)
                    request = null
                },
                errorCallback = { error: VolleyError ->
                    Toast.makeText(context, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
                    showLoading(false)
                    request = null
                }
        )

        // Volley runs the response and error callbacks above once the queued request completes or
        // fails.
        RequestSingleton.getInstance(context as Activity).addToRequestQueue(request)

    }

    private fun initConversations(response: JsonElement) {

        val jsonResponse: JsonObject = response.asJsonObject
        val jsonArray: JsonArray = jsonResponse.getAsJsonArray("conversations")
        // A new list object is made on every load, which is why setConversationList below has to
        // hand it to the adapter.
        conversationList = ArrayList<Conversation>()
        var array = Gson().fromJson(jsonArray, Array<Conversation>::class.java)
        val list = array.toList()

        conversationList.clear()
        for (conversation in list) {
            // Conversations with no heading or no latest message ids are dropped; for example, of
            // three parsed conversations where one has an empty latestMessageIds, only two reach
            // the adapter.
            if (conversation.heading != null && !conversation.latestMessageIds.isEmpty()) {
                conversationList.add(conversation)
            }
        }

        if (conversationList.size > 0) {
            // fill in the partner
            val usersMap: MutableMap<Int, User> = HashMap()

            val usersArray: JsonArray = jsonResponse.getAsJsonArray("users")

            for (i in 0 until usersArray.size()) {

                val user = Gson().fromJson(usersArray[i], User::class.java)
                // Keyed by id for lookup per conversation; if an id repeats, the later user wins.
                usersMap[user.id] = user
            }

            val messagesMap: MutableMap<Int, Message> = HashMap()
            // Unlike users, a missing latest_messages array is tolerated and leaves the map empty.
            val messages: JsonArray? = jsonResponse.getAsJsonArray("latest_messages")

            if (messages != null) {
                for (i in 0 until messages.size()) {

                    val message = Gson().fromJson(messages[i], Message::class.java)
                    messagesMap[message.id] = message
                }
            }

            for (conversation in conversationList) {

                if (conversation.userIds.any()) {
                    // The partner is the user whose id comes first in userIds.
                    conversation.partner = usersMap[conversation.userIds[0]]
                    // Ids with no matching message in the payload are skipped, so directMessages
                    // can be shorter than latestMessageIds.
                    for (messageId in conversation.latestMessageIds) {
                        val message = messagesMap[messageId]
                        if (message != null) {
                            conversation.directMessages.add(message)
                        }
                    }
                }
            }

        }

        adapter.setConversationList(conversationList)
        adapter.notifyDataSetChanged()

        // Only rewrites the text when the list is empty; whether the empty state is visible is
        // decided by showLoading.
        updateEmptyText()
    }

    private fun updateEmptyText() {
        if (conversationList.isEmpty()) {
            val user: User? = UserSingleton.getInstance().user
            // A null user gets the non-patient wording, the same as any user who is not a patient.
            if (user != null && user.isPatient) {
                emptyText.setText(R.string.conversations_empty_list)
                conversationWelcomeMessage.setText(R.string.no_messages_yet)
            } else {
                emptyText.setText(R.string.conversations_empty_list_not_patient)
                conversationWelcomeMessage.setText(R.string.no_messages_yet_not_patient)
            }
        }
    }

    override fun styleFab(fab: FloatingActionButton?) {

        if (fab != null) {
            fab.changeFab(R.color.fab_tint, R.drawable.icon_plus_dark)
        }
    }

    override fun onFabClicked() {

        val context = activity

        val intent = IntentUtils.getIntent(context, R.string.new_conversation_path)

        // Passes the last payload as a string; before any load succeeds, Kotlin renders the null
        // as "null".
        intent.putExtra("conversations", response.toString())

        startActivity(intent)

    }

    override fun showLoading(show: Boolean) {

        if (show) {
            content.makeGone()
            emptyState.makeGone()
            loading.makeVisible()
        } else {
            content.makeVisible()
            // After a load, the empty-state view shows only when no conversation passed the
            // filter, and the content stays visible either way.
            emptyState.visibility = if (conversationList.isEmpty()) View.VISIBLE else View.GONE
            loading.makeGone()
        }

    }

    companion object {

        fun newInstance(): MessagesFragment {

            return MessagesFragment()
        }

        /**
         * Marks the list as a screen of its own rather than a tab page, which switches on the
         * hiding in onResume.
         */
        fun newInstanceTopFragment(): MessagesFragment {
            val messagesFragment = MessagesFragment()
            messagesFragment.topLevelFragment = true
            return messagesFragment
        }
    }
}
