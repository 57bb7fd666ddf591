/*
 * Shows one chat conversation: it loads the conversation and its latest messages from the server,
 * lists them in a reversed list, posts new messages and follows live updates. On each resume,
 * getConversation asks for the conversation by id, or by partner id when no id was passed.
 * onResponseConversation then builds the adapter, sets the recipient and the partner's time zone,
 * and on the first load subscribes to a PubNub channel. Each push on that channel fetches one new
 * message. Typing state goes through the realtime database: keystrokes write this user's entry and
 * arm a 10-second idle timer, and a listener attached in onResume and removed in onPause shows who
 * else is typing.
 */
package com.lorrelio.activity

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.error.VolleyError
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.adapter.MessageAdapter
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.fragment.ConversationNotificationFragment
import com.lorrelio.model.Conversation
import com.lorrelio.model.Message
import com.lorrelio.model.PubNubMessage
import com.lorrelio.model.User
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.HtmlCompat
import com.lorrelio.utils.TimeZoneUtils
import com.lorrelio.utils.UserInConversation
import com.lorrelio.utils.UserSingleton
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.apache.commons.lang3.StringUtils

class ConversationActivity : LorreLioActivity() {

    /**
     * -1 means no partner id was passed; getConversation then sends no request if conversationId
     * is also -1.
     */
    private var partnerId: Int = -1
    private var partner: User? = null
    /**
     * Filled from the loaded conversation's partner, so a message sent before the first response
     * arrives carries a null recipient.
     */
    private var recipientId: Int? = null
    /**
     * -1 until it comes from the intent or the server. onResponseConversation overwrites it, and
     * the push filter and the typing references read this value.
     */
    var conversationId: Int = -1
    private lateinit var messages: RecyclerView
    private var adapter: MessageAdapter? = null
    private lateinit var body: EditText
    private lateinit var sendMessageButton: ImageButton
    private lateinit var partnerTime: TextView
    private lateinit var partnerName: String
    private lateinit var containerNewMessage: View
    private lateinit var whoIsTyping: TextView
    /**
     * Time zones are kept both as an hour offset and as its string form; the strings are compared
     * to decide whether the partner's clock is shown.
     */
    private var partnerTimeZone: String = ""
    private var partnerTimeZoneOffset: Float = 0f
    private var myTimeZone: String = ""
    private var myTimeZoneOffset: Float = 0f
    /**
     * The parent node holding every participant's typing entry for this conversation, watched
     * while the screen is resumed.
     */
    private var usersTypingRef: DatabaseReference? = null
    /**
     * This user's own typing entry. It is created lazily on a keystroke and set back to null when
     * typing stops.
     */
    internal var userTypingRef: DatabaseReference? = null
    /**
     * Replaced on every keystroke, so only the countdown from the latest keystroke can fire.
     */
    internal var idleTimer: Timer? = null
    /**
     * Kept per instance, so the PubNub subscription happens at most once for each screen even
     * though the conversation reloads on every resume.
     */
    private var subscribed = false
    private var usersTypingListener: ValueEventListener? = null
    /**
     * Created during construction on the main thread, so the posted clock updates run there too.
     */
    private val partnerTimeHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        setupToolbar(true, false, "")
        showExitButton(true)

        val user: User? = UserSingleton.getInstance().user
        partner = intent.getSerializableExtra("partner") as User?

        conversationId = intent.getIntExtra("conversationId", -1)
        partnerId = intent.getIntExtra("partner_id", -1)

        myTimeZoneOffset = user?.timeZoneOffset ?: 0f
        myTimeZone = TimeZoneUtils.timeZoneOffsetToString(myTimeZoneOffset)

        // When the caller already knows the partner's offset, the clock can appear at once.
        // Otherwise partnerTimeZone stays empty and onResponseConversation fills it from the
        // loaded partner.
        if (intent.hasExtra("partner_timezone_offset")) {
            partnerTimeZoneOffset = intent.getFloatExtra("partner_timezone_offset", 0f)
            partnerTimeZone = TimeZoneUtils.timeZoneOffsetToString(partnerTimeZoneOffset)

            // partnerName is lateinit, so both branches assign it before updatePartnerTime can
            // read it.
            partnerName = intent.getStringExtra("partner_name") ?: ""
        } else {
            partnerTimeZoneOffset = 0f
            partnerTimeZone = ""
            partnerName = ""
        }


        messages = findViewById(R.id.conversation_messages_recycler_view)
        // reverseLayout is true, so position 0 sits at the bottom edge; that is why the code
        // scrolls to position 0 after adding a message.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)

        messages.layoutManager = layoutManager
        whoIsTyping = findViewById<TextView>(R.id.who_is_typing)
        body = findViewById(R.id.conversation_new_message_body)
        sendMessageButton = findViewById(R.id.conversation_new_message_send)
        sendMessageButton.setOnClickListener { sendNewMessage() }
        body.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // An empty field shows the dark send icon; any text swaps in the white icon tinted
                // with the accent colour.
                if (body.text.toString().isEmpty()) {
                    sendMessageButton.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@ConversationActivity,
                            R.drawable.icon_send_dark
                        )
                    )
                } else {
                    var sendIcon: Drawable? = ContextCompat.getDrawable(
                        this@ConversationActivity,
                        R.drawable.icon_send_white
                    )
                    // mutate gives this drawable its own state, so the tint does not spread to
                    // other uses of the same icon resource.
                    sendIcon?.mutate()
                    // BlendModeColorFilter exists only from API 29; older devices use the
                    // PorterDuff overload with the same SRC_IN effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        sendIcon?.setColorFilter(
                            BlendModeColorFilter(
                                ContextCompat.getColor(
                                    this@ConversationActivity,
                                    R.color.accent
                                ), BlendMode.SRC_IN
                            )
                        )
                    } else {
                        sendIcon?.setColorFilter(
                            ContextCompat.getColor(
                                this@ConversationActivity,
                                R.color.accent
                            ), PorterDuff.Mode.SRC_IN
                        )
                    }
                    sendMessageButton.setImageDrawable(sendIcon)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // Runs on every text change, including programmatic ones. Each change rewrites the
            // user's typing entry and restarts the countdown. Keystrokes at 0 s and 4 s therefore
            // end the typing state at 14 s.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (user != null) {
                    // Built lazily because the idle timer and sending both clear it; the first
                    // keystroke after either one creates a new entry.
                    if (userTypingRef == null) {
                        userTypingRef =
                            LorreLioApplication.realtimeDatabase.userTypingRef(
                                conversationId,
                                user.id!!
                            )
                    }
                    if (userTypingRef != null) {
                        userTypingRef?.setValue(UserInConversation(user.publicDisplayName))

                        idleTimer?.cancel()
                        // A cancelled java.util.Timer cannot take new tasks, so a fresh Timer is
                        // made for each keystroke.
                        idleTimer = Timer()
                        idleTimer?.schedule(object : TimerTask() {
                            override fun run() {
                                // Handed to the main thread, where keystrokes and sends also use
                                // the reference. Nulling it makes the next keystroke create a new
                                // one and report typing again.
                                runOnUiThread {
                                    LorreLioApplication.realtimeDatabase.userStoppedTyping(
                                        userTypingRef
                                    )
                                    userTypingRef = null
                                }
                            }
                        }, 10000)
                    }
                }
            }
        })

        containerNewMessage = findViewById(R.id.container_new_message)
        partnerTime = findViewById(R.id.partner_time)


        // The clock shows only when the partner's zone is known and its string differs from ours.
        // For example, both offsets at 1.0 give equal strings, and the label stays hidden.
        if (!StringUtils.isEmpty(partnerTimeZone) && partnerTimeZone != myTimeZone) {
            partnerTime.makeVisible()
            updatePartnerTime()
        } else {
            partnerTime.makeGone()
        }

        if (user != null) {
            // hasHelpEnabled is nullable, so only an explicit true adds the notification. replace
            // keeps at most one fragment in the container.
            if (user.isPatient() && user.hasHelpEnabled == true) {
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(
                    R.id.notification_container,
                    ConversationNotificationFragment.newInstance(),
                    "conversation_notification"
                )
                ft.commit()
            }
        }
    }

    private fun updatePartnerTime() {
        val now = Calendar.getInstance();
        val second: Int = now.get(Calendar.SECOND)

        // The hour difference becomes minutes and is truncated toward zero. Partner +5.5 and me
        // +1.0 give (4.5 * 60) = 270 minutes added; a negative difference moves the time back.
        val timeDiff: Int = ((partnerTimeZoneOffset - myTimeZoneOffset) * 60).toInt()
        now.add(Calendar.MINUTE, timeDiff)
        // The pattern comes from a string resource with the partner's name inserted. Locale.US
        // fixes the month and day names whatever the device language.
        val partnerTimeFormat =
            SimpleDateFormat(getString(R.string.conversation_remote_time_format, partnerName), Locale.US)

        partnerTime.text = partnerTimeFormat.format(now.time)
        // Reschedules at the next minute boundary so the shown minute stays current; for example,
        // if the seconds field reads 45, the next update runs after (60 - 45) * 1000 = 15000 ms.
        // Each run posts the next one, until the screen is destroyed.
        partnerTimeHandler.postDelayed({ updatePartnerTime() }, ((60 - second) * 1000).toLong())
    }

    /**
     * Called for each push that matches this conversation. It fetches the single message by id,
     * unwraps it under message_wrapper and adds it to the adapter.
     */
    private fun getMessage(message_id: Int?) {
        val request: AsyncRequest = AsyncRequest(
            Request.Method.GET,
            getString(R.string.base_server_url) + getString(R.string.messages_endpoint) + message_id, null,
            { response ->
                val jsonObject = response.asJsonObject
                val message: Message =
                    getMessageFromJsonObject(jsonObject, getString(R.string.message_wrapper))
                if (message.authorId != UserSingleton.getInstance().userId) { // Dont add our own messages - we know about them
                    adapter?.addMessage(message)
                    messages.scrollToPosition(0)
                }
            },
            { error: VolleyError ->
                showLoading(false)
                showErrorMessage(error, null)
                body.isEnabled = true
                sendMessageButton.isEnabled = true
                containerNewMessage.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            }
        )
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    public override fun onResume() {
        super.onResume()

        // The conversation is fetched again on every resume, and each response replaces the
        // adapter with a fresh list.
        getConversation()

        // A new listener is attached on each resume to follow who is typing in the current
        // conversation; onPause detaches it.
        usersTypingRef = LorreLioApplication.realtimeDatabase.usersTypingRef(conversationId)

        usersTypingListener = usersTypingRef?.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A null snapshot means nobody has a typing entry in this conversation.
                if (dataSnapshot.value == null) {
                    whoIsTyping.makeGone()
                } else {
                    val usersTyping = ArrayList<String>()
                    for (user in dataSnapshot.children) {
                        // Entry keys are user ids as strings; the current user's own entry is
                        // skipped, so nobody sees themselves typing.
                        if (user.key?.toInt() != UserSingleton.getInstance().userId) {
                            val userInTypingStr = user.getValue<UserInConversation>(UserInConversation::class.java)?.name
                            userInTypingStr?.let { usersTyping.add(it) }
                        }
                    }

                    whoIsTyping.visibility = if (usersTyping.size == 0) View.GONE else View.VISIBLE
                    // One name and two names use formatted HTML strings; three or more names fall
                    // back to a generic line without names.
                    if (usersTyping.size != 0) {
                        if (usersTyping.size == 1) {
                            whoIsTyping.text =
                                HtmlCompat.fromHtml(getString(R.string.one_person_typing, usersTyping[0]))
                        } else if (usersTyping.size == 2) {
                            whoIsTyping.text = HtmlCompat.fromHtml(
                                getString(
                                    R.string.two_people_typing,
                                    usersTyping[0],
                                    usersTyping[1]
                                )
                            )
                        } else {
                            whoIsTyping.text = getString(R.string.several_people_typing)
                        }
                    }
                }
            }
        })


    }

    public override fun onPause() {
        super.onPause()
        // Only this screen's listener goes; the others' typing entries stay in the database.
        usersTypingListener?.let { usersTypingRef?.removeEventListener(it) }
        // Cleared so the next onResume attaches to a freshly fetched reference.
        usersTypingRef = null
    }

    override fun onDestroy() {
        // Stops the clock loop, which reposts itself each minute and would otherwise keep running
        // after destroy.
        partnerTimeHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    /**
     * Chooses the URL. Id 42 gives conversation_endpoint + "42"; id -1 with partner 7 gives
     * find_conversation_endpoint formatted with 7; both -1 returns without a request or loader.
     */
    private fun getConversation() {
        val url: String
        if (conversationId != -1) {
            url = getString(R.string.conversation_endpoint) + conversationId
        } else {
            if (partnerId == -1) return
            url = getString(R.string.find_conversation_endpoint, partnerId)
        }
        // The loader stays up until onResponseConversation or the error callback hides it.
        showLoading(true)
        request = AsyncRequest(
            Request.Method.GET,
            getString(R.string.base_server_url) + url,
            null,
            { response -> onResponseConversation(response) },
            { error: VolleyError ->
                showLoading(false)
                showErrorMessage(error, null)
                body.isEnabled = true
                sendMessageButton.isEnabled = true
                containerNewMessage.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            }
        )
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Blank input is ignored. Otherwise a message is built locally, stamped with the device's
     * current time, with the current user as author and the loaded partner as recipient.
     */
    private fun sendNewMessage() {
        val body = this.body.text.toString()

        if (!TextUtils.isEmpty(body)) {
            val message = Message()
            message.conversationId = conversationId
            message.body = body
            message.recipientId = this.recipientId
            message.authorId = UserSingleton.getInstance().userId
            message.createdAt = Date()
            sendNewMessage(message)
        }
    }

    private fun sendNewMessage(message: Message) {
        // Clearing the field counts as a keystroke, so it comes first. Sending then ends the typing
        // state at once instead of waiting for the idle timer, and clears the reference for the
        // next keystroke.
        body.setText("")
        LorreLioApplication.realtimeDatabase.userStoppedTyping(userTypingRef)
        userTypingRef = null

        // The message is shown at once, before the server answers. The empty success callback
        // leaves that entry as it is.
        adapter?.addMessage(message)
        messages.scrollToPosition(0)
        val gson = Gson()
        // Gson turns the Message fields into the JSON body of the POST.
        val messageJson: JsonElement = gson.toJsonTree(message)
        request = AsyncRequest(
            Request.Method.POST,
            getString(R.string.base_server_url) + getString(R.string.messages_endpoint),
            messageJson,
            { },
            { onNewMessageError(message) }
        )
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Changes the same Message object that is already in the adapter, so "Hi" is shown again as
     * "Not sent - Hi".
     */
    private fun onNewMessageError(message: Message) {
        message.body = "Not sent - " + message.body
        adapter?.updateMessage(message)
    }

    /**
     * Only the conversation itself is nested under conversation_wrapper; owners, users and
     * latest_messages are read from the response's top level.
     */
    private fun getJsonObject(response: JsonElement): JsonObject {
        return response.asJsonObject.getAsJsonObject(getString(R.string.conversation_wrapper))
    }

    /**
     * A null or empty wrapper parses the object as given; otherwise the message is taken from the
     * child with that key.
     */
    private fun getMessageFromJsonObject(jsonObject: JsonObject, wrapper: String?): Message {
        var jsonObject = jsonObject
        if (wrapper != null && !wrapper.isEmpty()) {
            jsonObject = jsonObject.getAsJsonObject(wrapper)
        }
        return Gson().fromJson(jsonObject, Message::class.java)
    }

    /**
     * Builds the whole screen state from one response: the conversation, the authors and users,
     * the messages, then the adapter, the title, the recipient, the clock and the push
     * subscription.
     */
    private fun onResponseConversation(response: JsonElement) {
        showLoading(false)
        val gson = Gson()
        val json = getJsonObject(response)
        val conversation = gson.fromJson(json, Conversation::class.java)
        // With no user ids it stops here, before the adapter is built or the channel is
        // subscribed.
        if (conversation.userIds.isEmpty()) return
        val jsonObj = response.asJsonObject
        // Owners are indexed by id so each message can find its author through ownerId; an unknown
        // owner leaves the author null.
        val map = HashMap<Int?, User>()
        val owners: JsonArray? = jsonObj.getAsJsonArray("owners")

        if (owners != null) {
            val count: Int = owners.size()

            for (i in 0 until count) {
                val owner: User = gson.fromJson(owners.get(i), User::class.java)
                map[owner.id] = owner
            }
        }

        // Users are indexed by id so the partner can be picked by the first entry of userIds.
        val users = HashMap<Int?, User>()
        val usersJson = jsonObj.getAsJsonArray("users")

        if (usersJson != null) {
            val count: Int = usersJson.size()
            for (i in 0 until count) {
                val userJson = usersJson.get(i)
                val user: User = gson.fromJson(userJson, User::class.java)
                users[user.id] = user
            }
        }

        val messages = ArrayList<Message>()
        val messagesJson = jsonObj.getAsJsonArray("latest_messages")

        if (messagesJson != null) {
            val count: Int = messagesJson.size()
            for (i in 0 until count) {
                val messageJson = messagesJson.get(i)
                val message: Message = gson.fromJson(messageJson, Message::class.java)
                message.author = map[message.ownerId]
                messages.add(message)
            }
        }
        // The partner is the user whose id comes first in userIds, or null if that id is missing
        // from the users array.
        conversation.partner = users[conversation.userIds.get(0)]
        conversation.directMessages = messages

        // When the screen opened with only a partner id, the found conversation's id is adopted
        // here, so later sends, typing and push filtering use it.
        conversationId = conversation.id!!
        adapter = MessageAdapter(messages, UserSingleton.getInstance().userId)
        this.messages.adapter = adapter

        title = conversation.heading

        recipientId = conversation.partner?.id

        // Runs only when the intent gave no zone. The clock appears only for conversations with at
        // most one user id, and the name falls back to "Someone".
        if (StringUtils.isEmpty(partnerTimeZone)) {
            partnerTimeZoneOffset = conversation.partner?.timeZoneOffset ?: 0f
            partnerTimeZone = TimeZoneUtils.timeZoneOffsetToString(partnerTimeZoneOffset)
            partnerName = conversation.partner?.publicDisplayName ?: "Someone"

            if (!StringUtils.isEmpty(partnerTimeZone) && partnerTimeZone != myTimeZone && conversation.userIds.size <= 1) {
                partnerTime.makeVisible()
                updatePartnerTime()
            } else {
                partnerTime.makeGone()
            }
        }

        this.body.requestFocus()
        // Each resume reloads the conversation; a second subscription would hand every push over
        // twice, so the first one is kept.
        if (subscribed) return
        subscribed = true

        // Each screen builds its own PubNub client and listens on the conversation's channel,
        // using an empty channel name when none is set.
        val pnConfiguration = PNConfiguration()
        pnConfiguration.subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY"
        val pubnub = PubNub(pnConfiguration)
        pubnub.subscribe(listOf(conversation.pubnubChannel ?: ""))

        pubnub.addListener(object : SubscribeCallback() {
            override fun status(pubnub: PubNub, status: PNStatus) {
                // Unexpected disconnects and timeouts trigger a reconnect; every other status is
                // only logged as a warning.
                when (status.category) {
                    PNStatusCategory.PNUnexpectedDisconnectCategory -> pubnub.reconnect()
                    PNStatusCategory.PNTimeoutCategory -> pubnub.reconnect()
                    else -> Log.w(TAG, status.toString())
                }
            }

            // A push carries only ids. The message body is fetched through getMessage, and pushes
            // for other conversations are ignored.
            override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
                val pubNubMessage = Gson().fromJson<PubNubMessage>(
                    pnMessageResult.message, PubNubMessage::class.java
                )
                val conversationId = pubNubMessage.conversationId
                if (conversationId != null && conversationId == this@ConversationActivity.conversationId) {
                    getMessage(pubNubMessage.messageId)
                }
            }

            override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {

            }

            override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {

            }
        })
    }

    companion object {
        /**
         * Log tag used for PubNub status warnings.
         */
        val TAG: String = ConversationActivity::class.java.simpleName
    }
}
