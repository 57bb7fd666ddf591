/*
 * Lets the user start a conversation by choosing recipients and typing a message body, then posts
 * it to the server and opens the resulting conversation. Supporters and patients pick one support
 * worker from a spinner that a GET request fills. Everyone else types a name, which triggers a
 * suggestion search; its results fill a RecyclerView, and each tapped user is added to
 * selectedUsers. An optional "conversations" intent extra is parsed into conversationPartnerMap,
 * so a message to a single partner can reuse that partner's existing one-to-one conversation.
 * onDonePressed validates the input, sendNewMessage posts it, and onResponse opens the
 * conversation screen.
 */
package com.lorrelio.activity

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.lorrelio.R
import com.lorrelio.adapter.NursesSpinnerAdapter
import com.lorrelio.adapter.UserMiniAdapter
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.fragment.ConversationNotificationFragment
import com.lorrelio.model.Conversation
import com.lorrelio.model.User
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton
import com.lorrelio.view.MaterialSpinner
import com.lorrelio.view.RecyclerItemClickListener

import org.apache.commons.lang3.StringUtils

/**
 * Holds the shared selection state that the spinner listener, the suggestion list taps and
 * onDonePressed all read and change.
 */
class NewConversationActivity : LorreLioActivity() {

    /**
     * Maps the only partner's user id of each existing one-to-one conversation to that
     * conversation's id; initConversationList fills it once and onDonePressed reads it.
     */
    private val conversationPartnerMap = HashMap<Int, Int>()
    private lateinit var supportWorkers: MaterialSpinner
    private lateinit var body: EditText
    private var supportWorkersArray: List<User>? = null
    private var supportWorkersSpinnerAdapter: NursesSpinnerAdapter? = null
    private var sendMessageButton: ImageButton? = null
    private lateinit var supportWorkersSelection: View
    private var partnerEdit: EditText? = null
    private var userRecyclerView: RecyclerView? = null
    /**
     * The suggestion rows currently on screen; click positions index into it, each suggestion
     * response replaces it and taps shrink it.
     */
    private var userList: MutableList<User> = mutableListOf()
    /**
     * The chosen recipients; spinner mode keeps at most one, while search mode adds one per tap,
     * and an empty list fails validation in onDonePressed.
     */
    private val selectedUsers = ArrayList<User>()
    private lateinit var selectedUsersPanel: View
    private lateinit var clearSelectedUsersButton: View
    private lateinit var containerNewMessage: View
    /**
     * The latest suggestion request, kept so that the next keystroke can cancel it.
     */
    private var getUserSuggestions: AsyncRequest? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_conversation)

        val selectedUsersText = findViewById<TextView>(R.id.selected_users)
        setupToolbar(true, false, R.string.title_activity_new_conversation)
        showExitButton(true)

        val user = UserSingleton.getInstance().user
        val patientSelection = findViewById<View>(R.id.patient_selection)
        supportWorkers = findViewById(R.id.new_message_support_workers_spinner)
        body = findViewById(R.id.new_conversation_body)
        supportWorkersSelection = findViewById(R.id.support_workers_selection)
        selectedUsersPanel = findViewById(R.id.selected_users_panel)
        clearSelectedUsersButton = findViewById(R.id.clear_selected_users_btn)

        // When there is no current user, both checks are false and the name-search branch is used.
        val isSupporter = user?.isSupporter ?: false
        if (isSupporter || user?.isPatient == true) {
            patientSelection.makeGone()
            supportWorkersSelection.makeVisible()
            supportWorkers.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // A negative position clears the selection instead of reading the adapter.
                    if (position >= 0) {
                        // The adapter item is read one index past the reported position.
                        val selectedSupportWorker = parent.adapter.getItem(position + 1) as User
                        selectedUsers.clear()
                        selectedUsers.add(selectedSupportWorker)
                    } else {
                        selectedUsers.clear()
                    }

                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    // The notification fragment is shown only when a worker is selected and the
                    // current user is a patient with hasHelpEnabled; otherwise any fragment tagged
                    // "conversation_notification" is removed, and the transaction is committed
                    // only when there is something to remove.
                    if (selectedUsers.isNotEmpty() && user?.isPatient == true && user?.hasHelpEnabled == true) {
                        fragmentTransaction.replace(
                            R.id.notification_container,
                            ConversationNotificationFragment.newInstance(),
                            "conversation_notification"
                        )
                        fragmentTransaction.commit()
                    } else {
                        val fragment = supportFragmentManager.findFragmentByTag("conversation_notification")
                        if (fragment != null) {
                            fragmentTransaction.remove(fragment)
                            fragmentTransaction.commit()
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
            // The spinner starts empty and is filled asynchronously by onResponseSupportWorkers.
            getSupportWorkers()
        } else {
            patientSelection.makeVisible()
            supportWorkersSelection.makeGone()
            partnerEdit = findViewById(R.id.new_conversation_user)
            partnerEdit?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Every change of text sends a new search, including the reset to an empty
                    // field after a tap.
                    requestUserSuggestions(s.toString())
                }
                override fun afterTextChanged(s: Editable) {}
            })

            userRecyclerView = findViewById(R.id.user_container)
            userRecyclerView?.let { it.makeVisible() }
            userRecyclerView?.setLayoutManager(LinearLayoutManager(this))
            userRecyclerView?.addOnItemTouchListener(
                RecyclerItemClickListener(
                    applicationContext
                ) { _, position ->
                    val selectedUser = userList[position]
                    val currentSelected = selectedUsersText.text.toString()
                    val newSelection: String
                    // Names are joined with ", ", so tapping A and then B shows "A, B".
                    newSelection = if (!TextUtils.isEmpty(currentSelected)) {
                        "$currentSelected, ${selectedUser.fullName}"
                    } else {
                        selectedUser.fullName
                    }
                    selectedUsersText.text = newSelection
                    selectedUsersPanel.visibility = View.VISIBLE
                    // The tapped user is taken out of the current results so it cannot be added
                    // twice from the same result set.
                    userList.removeAt(position)
                    selectedUsers.add(selectedUser)
                    userRecyclerView?.adapter?.notifyItemRemoved(position)
                    // Clearing the field fires onTextChanged, so a search with an empty term
                    // follows.
                    partnerEdit?.setText("")
                }
            )

            // Clears the recipients and their label, but the users removed from the suggestion
            // list are not restored.
            clearSelectedUsersButton.setOnClickListener {
                selectedUsersText.text = ""
                selectedUsers.clear()
                selectedUsersPanel.makeGone()
            }
        }

        sendMessageButton = findViewById(R.id.conversation_new_message_send)
        sendMessageButton?.setOnClickListener {
            onDonePressed()
        }
        body.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Shows the dark icon while the body is empty and a white icon tinted with the accent
            // colour once it holds text.
            override fun afterTextChanged(s: Editable) {
                if (body.text.toString().length == 0) {
                    sendMessageButton?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@NewConversationActivity,
                            R.drawable.icon_send_dark
                        )
                    )
                } else {
                    val drawable = ContextCompat.getDrawable(
                        this@NewConversationActivity,
                        R.drawable.icon_send_white
                    )
                    // The drawable is mutated so that the tint does not spread to other users of
                    // the same drawable resource.
                    drawable?.mutate()
                    // BlendModeColorFilter exists only from API 29, so older versions tint through
                    // PorterDuff.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        drawable?.colorFilter = BlendModeColorFilter(
                            ContextCompat.getColor(this@NewConversationActivity, R.color.accent),
                            BlendMode.SRC_IN
                        )
                    } else {
                        drawable?.setColorFilter(
                            ContextCompat.getColor(this@NewConversationActivity, R.color.accent),
                            PorterDuff.Mode.SRC_IN
                        )
                    }
                    sendMessageButton?.setImageDrawable(drawable)
                }
            }
        })

        containerNewMessage = findViewById(R.id.container_new_message)

        initConversationList()
    }

    /**
     * Expects an object holding a "conversations" array, and records only the conversations with
     * exactly one user id; a later conversation with the same partner overwrites an earlier one. A
     * parse failure ends the loop but keeps the entries added so far.
     */
    private fun initConversationList() {
        val conversations = intent.getStringExtra("conversations")

        if (StringUtils.isNotEmpty(conversations)) {
            try {
                val element = JsonParser.parseString(conversations)
                val conversationsJsonArray = element.asJsonObject.getAsJsonArray("conversations")
                for (i in 0 until conversationsJsonArray.size()) {
                    val conversationObject = conversationsJsonArray.get(i)
                    val conversation = Gson().fromJson(conversationObject, Conversation::class.java)

                    if (conversation.userIds.size == 1) {
                        conversationPartnerMap[conversation.userIds[0]] = conversation.id
                    }
                }
            } catch (ex: Exception) {
                // Parsing errors are ignored.
            }
        }
    }

    override fun onDonePressed() {
        // The inputs are disabled at once to block double sends; they are enabled again when
        // validation fails or the request errors.
        sendMessageButton?.isEnabled = false
        body.isEnabled = false

        val bodyValue = body.text.toString()

        var focusView: View? = null

        // Both checks always run, and focus goes to the last failing field, so the recipient field
        // wins when both are missing.
        if (TextUtils.isEmpty(bodyValue)) {
            body.error = getString(R.string.error_field_required)
            focusView = body
        }

        if (selectedUsers.isEmpty()) {
            // partnerEdit is set only in search mode, which tells the two modes apart here.
            if (partnerEdit != null) {
                partnerEdit?.error = getString(R.string.error_field_required)
                focusView = partnerEdit
            } else {
                supportWorkers.setError(getString(R.string.error_field_required))
                focusView = supportWorkers
            }
        }

        if (focusView != null) {
            focusView.requestFocus()
            sendMessageButton?.isEnabled = true
            body.isEnabled = true
        } else {
            // With one recipient, the map gives that partner's existing conversation id, or null
            // for a new one; with several, no conversation id is sent, and users 7 and 9 become
            // user_ids [7, 9].
            if (selectedUsers.size == 1) {
                val userId = selectedUsers[0].id
                val conversationId = conversationPartnerMap[userId]
                sendNewMessage(conversationId, bodyValue, userId)
            } else {
                val ids = IntArray(selectedUsers.size)
                for ((index, user) in selectedUsers.withIndex()) {
                    ids[index] = user.id
                }
                sendNewMessage(null, bodyValue, *ids)
            }
        }
    }

    /**
     * Posts {"conversation": {"conversationId": 12, "body": "...", "user_ids": [7]}}, leaving
     * conversationId out when it is null.
     */
    private fun sendNewMessage(conversationId: Int?, message: String, vararg userIds: Int) {
        val host = getString(R.string.base_server_url)
        val path = getString(R.string.conversations_endpoint)
        val url = (host + path)

        val conversation = JsonObject()
        if (conversationId != null) {
            conversation.addProperty("conversationId", conversationId)
        }

        conversation.addProperty("body", message)

        val userIdsArray = JsonArray()
        for (userId in userIds) {
            userIdsArray.add(JsonPrimitive(userId))
        }
        conversation.add("user_ids", userIdsArray)

        val params = JsonObject()
        params.add("conversation", conversation)

        val request = AsyncRequest(
            Request.Method.POST, url, params,
            { response -> onResponse(response) },
            { error ->
                body.isEnabled = true
                sendMessageButton?.setEnabled(true)
                // On failure the inputs and background are restored and the error is shown as a
                // toast, after which the screen is closed.
                containerNewMessage.setBackgroundColor(ContextCompat.getColor(this@NewConversationActivity, android.R.color.white))
                Toast.makeText(this@NewConversationActivity, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
                finish()
            })

        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Reads the created conversation from the "conversation" object and starts the conversation
     * screen with its id and the first selected user as "partner"; finishing afterwards keeps back
     * navigation from returning here.
     */
    private fun onResponse(response: JsonElement) {
        val responseObject = response.asJsonObject
        val conversationJsonObject = responseObject.getAsJsonObject("conversation")
        val newConversation = Gson().fromJson(conversationJsonObject, Conversation::class.java)

        val conversationIntent = IntentUtils.getIntent(this, R.string.conversation_path)
        conversationIntent.putExtra("partner", selectedUsers[0])
        conversationIntent.putExtra("conversationId", newConversation.id)
        startActivity(conversationIntent)
        finish()
    }

    private fun requestUserSuggestions(name: String) {
        val host = getString(R.string.base_server_url)
        // The typed name is URI-encoded before it goes into the endpoint string, so spaces and
        // reserved characters survive in the URL.
        val path = getString(R.string.conversations_users_term_endpoint, Uri.encode(name))
        val url = host + path

        // The previous request is cancelled so that a slower, older response cannot overwrite
        // newer suggestions.
        var getUserSuggestions = this.getUserSuggestions
        getUserSuggestions?.cancel()
        getUserSuggestions = AsyncRequest(
            Request.Method.GET, url, null,
            { response -> responseSuccessfulUserSuggestions(response) },
            { error ->
                showLoading(false)
                showErrorMessage(error, null)
            })
        this.getUserSuggestions = getUserSuggestions
        RequestSingleton.getInstance(this).addToRequestQueue(getUserSuggestions)
    }

    private fun responseSuccessfulUserSuggestions(response: JsonElement) {
        val responseObject = response.asJsonObject
        val jsonArray = responseObject.getAsJsonArray("users")
        val users = Gson().fromJson(jsonArray, Array<User>::class.java)
        // A fresh list and a fresh adapter replace the old ones, so removals made by earlier taps
        // do not carry over to new results.
        userList = ArrayList(listOf(*users))
        userRecyclerView?.setAdapter(UserMiniAdapter(userList))
    }

    /**
     * Stores the request through the base class's setRequest and queues the same object through
     * getRequest; on error it only shows a toast, leaving the spinner empty.
     */
    private fun getSupportWorkers() {
        val host = getString(R.string.base_server_url)
        val path = getString(R.string.conversations_users_endpoint)
        val urlStr = host + path

        setRequest(
            AsyncRequest(
                Request.Method.GET,
                urlStr,
                null,
                { response -> onResponseSupportWorkers(response) },
                { error ->
                    Toast.makeText(
                        this@NewConversationActivity,
                        ErrorMessageUtils.getErrorMessage(error),
                        Toast.LENGTH_LONG
                    ).show()
                })
        )
        RequestSingleton.getInstance(this).addToRequestQueue(getRequest())
    }
    private fun onResponseSupportWorkers(response: JsonElement) {
        val responseObject = response.asJsonObject
        val usersWrapper = getString(R.string.meeting_users_wrapper)
        // The key of the users array comes from the meeting_users_wrapper string resource.
        val jsonArray = responseObject.getAsJsonArray(usersWrapper)
        val users = Gson().fromJson(jsonArray, Array<User>::class.java)

        supportWorkersArray = users.toList()
        // The spinner adapter receives the whole worker list, with an empty list as a fallback if
        // the array is null.
        supportWorkersSpinnerAdapter = NursesSpinnerAdapter(
            this, R.layout.support_workers_spinner_selected, supportWorkersArray ?: listOf()
        )
        supportWorkersSpinnerAdapter?.setDropDownViewResource(R.layout.support_workers_spinner_dropdown)
        supportWorkers.adapter = supportWorkersSpinnerAdapter
        // Hides the loading indicator once the spinner has its data.
        showLoading(false)
    }
}
