/*
 * Drives the messaging journeys end to end under Robolectric: the conversation list, one
 * conversation with its live updates, typing indicators, starting new conversations, the
 * delayed-replies banner and the coach tab. Each test signs in through the base class and then
 * acts on real views. It plays the other users by calling the server API with their sessions
 * through api, post and messages. Small helpers turn RecyclerView children into rows in adapter
 * order and collect visible text recursively. The open helpers call drainStarted once their screen
 * is up, before a test reads the intent its own step starts with nextStarted.
 */
package com.lorrelio.messaging

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lorrelio.AppTest
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.activity.ConversationActivity
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.NewConversationActivity
import com.lorrelio.fragment.INeedHelpFragment
import com.lorrelio.fragment.MessagesFragment
import com.lorrelio.utils.UserInConversation
import com.lorrelio.utils.UserSingleton
import com.lorrelio.view.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/**
 * The tests use AppTest's signIn, session, api, launch, nextStarted, drainStarted and waitUntil.
 * The asserted texts rely on seeded data, where conversation 1 holds two messages between Pat
 * Patient and Casey Coach.
 */
class MessagingTest : AppTest() {

    // J62: the list shows each conversation's partner and latest message, newest first, and its timer refreshes it.
    @Test
    fun conversationListShowsLatestMessagesAndRefreshes() {
        val main = signIn<Activity>()
        // The nurse starts a conversation with user 1, so it becomes the patient's newest one and
        // must sort above the coach's.
        api("POST", "api/conversations", """{"conversation":{"body":"Hi from Nora","user_ids":[1]}}""",
            session("nurse@example.com", "password4"))
        val list = openMessages(main)
        // Each expected row is partner name, role label and latest message, in list order, so the
        // newest conversation is first.
        assertEquals(listOf(listOf("Nora Nurse", "Nurse", "Hi from Nora"),
            listOf("Casey Coach", "Coach", "Going well, thanks! Sleeping better already.")), rows(list).map { summary(it) })
        post(session("coach@example.com", "password3"), 1, "See you Thursday")
        // Advancing the main looper's clock by two minutes lets the list's refresh timer fire
        // without a real wait. The coach's new message then lifts his row back to the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        waitUntil { summary(rows(list)[0]) == listOf("Casey Coach", "Coach", "See you Thursday") }
    }

    // J62: the empty list tells patients and staff different things.
    @Test
    fun emptyConversationListTextDependsOnRole() {
        // The nurse reaches Messages through the bottom tab and the patient through the
        // fragment_type route, so both ways in are covered.
        val staff = openMessages(signIn("nurse@example.com", "password4"), byTab = true)
        // The empty state is filled only after loading ends, so the text is awaited before it is
        // compared.
        waitUntil { texts(emptyState(staff)).isNotEmpty() }
        assertEquals(listOf("No messages yet", "You have no conversations yet. Tap + to start one."), texts(emptyState(staff)))
        val patient = openMessages(signIn("newcomer@example.com", "password2"))
        waitUntil { texts(emptyState(patient)).isNotEmpty() }
        assertEquals(listOf("No messages yet", "You have no conversations yet. Tap + to message your coach."), texts(emptyState(patient)))
    }

    // J63: a conversation opens from its row with its messages, and a message the coach posts arrives live.
    @Test
    fun conversationOpensAndReceivesMessagesLive() {
        val list = openMessages(signIn())
        // Clicking a row only records the started intent, so the conversation screen is launched
        // from that intent by hand.
        rows(list)[0].performClick()
        val chat = launch<ConversationActivity>(nextStarted())
        waitUntil { rows(chat).size == 2 }
        // Mine (the patient's) are drawn at the end, the coach's at the start.
        assertEquals(listOf("Going well, thanks! Sleeping better already." to true, "Hi Pat, how is the programme going?" to false),
            rows(chat).map { body(it) to isMine(it) })
        // Waiting for the logged PubNub connected status makes sure the coach's post arrives over
        // the live channel rather than being missed before subscription.
        waitUntil { connected() }
        post(session("coach@example.com", "password3"), 1, "Are you free for a call?")
        waitUntil { count(chat) == 3 }
        // Rows are ordered by adapter position and the newest message is at position 0, so the
        // live message must appear first and not be the patient's.
        assertEquals("Are you free for a call?" to false, body(rows(chat)[0]) to isMine(rows(chat)[0]))
    }

    // J63: once the screen has been paused and resumed, a new message still shows once.
    @Test
    fun resumedConversationShowsEachNewMessageOnce() {
        signIn<Activity>()
        // A controller is kept here, unlike openChat, so that the screen can be paused and
        // resumed.
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, chatIntent("conversationId" to 1)).setup()
        waitUntil { count(screen.get()) == 2 && connected() }
        val messages = screen.get().findViewById<RecyclerView>(R.id.conversation_messages_recycler_view)
        val loaded = messages.adapter
        // Resume reloads the messages, which replaces the adapter. The next wait uses that swap to
        // know the reload happened.
        screen.pause().resume()
        // Reloaded, and time enough for a second subscription (if any) to start following.
        waitUntil { messages.adapter !== loaded }
        Thread.sleep(1000)
        post(session("coach@example.com", "password3"), 1, "Still there?")
        waitUntil { count(screen.get()) == 3 }
        // The second real sleep gives a duplicate delivery time to arrive. The final count of 3
        // (two seeded plus "Still there?") proves it came once.
        Thread.sleep(1000)
        // waitUntil { true } is used throughout as a bare pass through the base class's wait,
        // after actions whose effects are posted rather than immediate.
        waitUntil { true }
        assertEquals(3, count(screen.get()))
    }

    // J63: opened by partner, the conversation is found on the server; the partner's local time shows only in a
    // one-to-one chat with someone in another zone.
    @Test
    fun conversationByPartnerShowsPartnerTimeOnlyForOneToOneInAnotherZone() {
        signIn<Activity>()
        val coach = session("coach@example.com", "password3")
        api("PUT", "api/users/3", """{"user":{"time_zone_offset":5.5}}""", coach)
        val chat = openChat("partner_id" to 3)
        waitUntil { rows(chat).size == 2 }
        val partnerTime = chat.findViewById<TextView>(R.id.partner_time)
        assertTrue(partnerTime.isShown)
        // The shift is the partner's offset minus the user's, in minutes. For example, a user
        // offset of 1.0 gives (5.5 - 1.0) * 60 = 270.
        val shift = ((5.5f - UserSingleton.getInstance().user!!.timeZoneOffset!!) * 60).toInt()
        // Both the current minute and the one before are accepted, so crossing a minute boundary
        // between rendering and this check still passes.
        val expected = (0..1).map { back ->
            SimpleDateFormat("'Local time for Casey Coach:' h:mm a", Locale.US)
                .format(Calendar.getInstance().apply { add(Calendar.MINUTE, shift - back) }.time)
        }
        assertTrue(partnerTime.text.toString(), partnerTime.text.toString() in expected)

        // The coach creates a group with users 1 and 4, so more than one partner is present and no
        // partner time may show.
        val group = api("POST", "api/conversations", """{"conversation":{"body":"Hello both","user_ids":[1,4]}}""", coach)
        val groupChat = openChat("conversationId" to group.getAsJsonObject("conversation").get("id").asInt)
        waitUntil { rows(groupChat).size == 1 }
        assertFalse(groupChat.findViewById<View>(R.id.partner_time).isShown)

        // The nurse's offset was never changed in this test, so this one-to-one chat is treated as
        // the same zone and the time stays hidden.
        val nurse = api("POST", "api/conversations", """{"conversation":{"body":"Hi from Nora","user_ids":[1]}}""",
            session("nurse@example.com", "password4"))
        val sameZone = openChat("conversationId" to nurse.getAsJsonObject("conversation").get("id").asInt)
        waitUntil { rows(sameZone).size == 1 }
        assertFalse(sameZone.findViewById<View>(R.id.partner_time).isShown)
    }

    // J64: a sent message shows as mine and is stored; the push for it is not shown twice; a failed send is marked.
    @Test
    fun sendingPostsTheMessageAndMarksAFailure() {
        signIn<Activity>()
        val chat = openChat("conversationId" to 1)
        waitUntil { rows(chat).size == 2 && connected() }
        send(chat, "Yes, Thursday works")
        assertEquals("Yes, Thursday works" to true, body(rows(chat)[0]) to isMine(rows(chat)[0]))
        val coach = session("coach@example.com", "password3")
        waitUntil { messages(coach).contains("Yes, Thursday works") }
        // The coach's reply comes through the same channel after the push for our own message.
        post(coach, 1, "Great")
        waitUntil { body(rows(chat)[0]) == "Great" }
        // Idling 500 ms gives any second copy of our own sent message time to show. The count of 4
        // is two seeded messages, the sent one and "Great".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("Great", "Yes, Thursday works"), rows(chat).take(2).map { body(it) })
        assertEquals(4, count(chat))

        // A body of three spaces is still sent and fails, and its row reads "Not sent - " followed
        // by those spaces.
        send(chat, "   ")
        waitUntil { body(rows(chat)[0]) == "Not sent -    " }
    }

    // J65: typing announces me in the realtime database until I send or stop for 10 s; others' typing shows.
    @Test
    fun typingIsAnnouncedAndShown() {
        signIn<Activity>()
        val chat = openChat("conversationId" to 1)
        waitUntil { rows(chat).size == 2 }
        val db = LorreLioApplication.realtimeDatabase
        // Clearing the conversation's typing node first keeps entries from earlier runs out of the
        // exact map compared below.
        db.usersTypingRef(1)?.removeValue()
        val typing = chat.findViewById<TextView>(R.id.who_is_typing)

        // Setting text in the message box announces the patient under key "1" with his display
        // name.
        chat.findViewById<EditText>(R.id.conversation_new_message_body).setText("Hel")
        waitUntil { typingNames().containsKey("1") }
        assertEquals(mapOf("1" to mapOf("name" to "Pat Patient")), typingNames())
        // The coach's app announces him the same way.
        db.userTypingRef(1, 3)?.setValue(UserInConversation("Casey Coach"))
        waitUntil { typing.isShown }
        assertEquals("Casey Coach is typing…", typing.text.toString())
        // A real sleep of 10.3 s passes the 10 s idle limit, after which the patient's entry must
        // be removed without sending.
        Thread.sleep(10300)
        waitUntil(1) { !typingNames().containsKey("1") }
        chat.findViewById<EditText>(R.id.conversation_new_message_body).setText("Hello")
        waitUntil { typingNames().containsKey("1") }
        // Sending has to clear the announcement at once, without waiting for the idle limit.
        chat.findViewById<View>(R.id.conversation_new_message_send).performClick()
        waitUntil(3) { !typingNames().containsKey("1") }
        // When the coach stops typing, the indicator must hide again.
        db.userStoppedTyping(db.userTypingRef(1, 3))
        waitUntil { !typing.isShown }
    }

    // J65: my own typing is never shown; one and two others are named, three or more get the generic text.
    // Leaving the screen stops it following who types.
    @Test
    fun typingTextNamesOneOrTwoOthers() {
        signIn<Activity>()
        val controller = Robolectric.buildActivity(ConversationActivity::class.java, chatIntent("conversationId" to 1)).setup()
        val chat = controller.get()
        val db = LorreLioApplication.realtimeDatabase
        val typing = chat.findViewById<TextView>(R.id.who_is_typing)
        db.usersTypingRef(1)?.removeValue()
        // The signed-in user's own entry is written first and must never make the indicator
        // visible.
        db.userTypingRef(1, 1)?.setValue(UserInConversation("Pat Patient"))
        waitUntil { true }
        assertFalse(typing.isShown)
        // Other typers are added one at a time and the text is read after each. One typer is
        // named, two are joined with "and", and three give the generic text.
        val shown = listOf(3 to "Casey Coach", 4 to "Nora Nurse", 5 to "Cam Manager").map { (id, name) ->
            db.userTypingRef(1, id)?.setValue(UserInConversation(name))
            waitUntil { true }
            typing.text.toString()
        }
        assertEquals(listOf("Casey Coach is typing…", "Casey Coach and Nora Nurse are typing…", "Several people are typing…"), shown)
        // After pause, removing Cam Manager would leave two typers. The text still reads "Several
        // people are typing…", which shows the listener no longer follows changes.
        controller.pause()
        db.userStoppedTyping(db.userTypingRef(1, 5))
        waitUntil { true }
        assertEquals(View.VISIBLE to "Several people are typing…", typing.visibility to typing.text.toString())
        // Removes every typing entry so later tests start from an empty node.
        db.usersTypingRef(1)?.removeValue()
    }

    // J66: a patient picks a support worker; the conversation is created on the server and opens.
    @Test
    fun patientStartsConversationWithSupportWorker() {
        val newChat = openNewConversation(signIn())
        val workers = newChat.findViewById<MaterialSpinner>(R.id.new_message_support_workers_spinner)
        // A count of 4 is the hint row plus three support workers.
        waitUntil { (workers.adapter?.count ?: 0) == 4 }
        assertEquals("Support worker", workers.adapter.getItem(0).toString())
        // The notification fragment is absent until a worker is picked, so its later appearance is
        // tied to the selection.
        assertNull(newChat.supportFragmentManager.findFragmentByTag("conversation_notification"))
        workers.setSelection(2) // the hint is row 0: Casey Coach, Nora Nurse, Cam Manager
        waitUntil { newChat.supportFragmentManager.findFragmentByTag("conversation_notification") != null }
        newChat.findViewById<EditText>(R.id.new_conversation_body).setText("Hello Nora")
        newChat.findViewById<View>(R.id.conversation_new_message_send).performClick()
        val opened = nextStarted()
        val id = opened.getIntExtra("conversationId", -1)
        val stored = api("GET", "api/conversations/$id", null, session("nurse@example.com", "password4"))
        // Gson prints the stored user_ids as "[1]", so the conversation lists exactly the patient.
        assertEquals("[1]", stored.getAsJsonObject("conversation").get("user_ids").toString())
        val chat = launch<ConversationActivity>(opened)
        waitUntil { rows(chat).map { body(it) } == listOf("Hello Nora") }
    }

    // J66: with no worker picked nothing is sent; picking the coach continues the existing conversation.
    @Test
    fun patientNewConversationNeedsWorkerAndReusesExistingOne() {
        val newChat = openNewConversation(signIn())
        val workers = newChat.findViewById<MaterialSpinner>(R.id.new_message_support_workers_spinner)
        waitUntil { (workers.adapter?.count ?: 0) == 4 }
        newChat.findViewById<EditText>(R.id.new_conversation_body).setText("Hello")
        newChat.findViewById<View>(R.id.conversation_new_message_send).performClick()
        // With no worker picked, the spinner shows the required-field error and the send is
        // stopped there.
        assertEquals("This field is required", workers.error)
        // Row 1 is Casey Coach, who already shares conversation 1, so no new conversation is
        // created.
        workers.setSelection(1)
        waitUntil { true }
        newChat.findViewById<View>(R.id.conversation_new_message_send).performClick()
        // The started intent points at conversation 1, and the text is appended as that
        // conversation's last message.
        assertEquals(1, nextStarted().getIntExtra("conversationId", -1))
        assertEquals("Hello", messages(session("coach@example.com", "password3")).last())
    }

    // J66: staff search users by term, pick several, and the group conversation is created and opens.
    @Test
    fun staffSearchAndPickSeveralUsers() {
        val newChat = openNewConversation(signIn("coach@example.com", "password3"))
        val term = newChat.findViewById<EditText>(R.id.new_conversation_user)
        val users = newChat.findViewById<RecyclerView>(R.id.user_container)
        for (name in listOf("nora", "cam")) {
            term.setText(name)
            // Both the adapter count and a laid-out child are awaited, because tap needs the
            // child's position on screen.
            waitUntil { users.adapter?.itemCount == 1 && users.childCount == 1 }
            // A real touch sequence is dispatched, since the rows react through the RecyclerView's
            // touch listeners.
            tap(users, users.getChildAt(0))
        }
        assertEquals("Nora Nurse, Cam Manager", newChat.findViewById<TextView>(R.id.selected_users).text.toString())
        newChat.findViewById<EditText>(R.id.new_conversation_body).setText("Team catch-up")
        newChat.findViewById<View>(R.id.conversation_new_message_send).performClick()
        val opened = nextStarted()
        assertEquals(ConversationActivity::class.java.name, opened.component!!.className)
        val stored = api("GET", "api/conversations/${opened.getIntExtra("conversationId", -1)}", null,
            session("manager@example.com", "password5"))
        assertEquals("[3,4]", stored.getAsJsonObject("conversation").get("user_ids").toString())
    }

    // J67: a patient with help enabled sees the delayed-replies banner, and its link opens the help screen.
    @Test
    fun delayedRepliesBannerOpensHelp() {
        signIn<Activity>()
        val chat = openChat("conversationId" to 1)
        val banner = chat.findViewById<TextView>(R.id.chat_notification_message)
        assertEquals("Replies may take a while. If you need help now, get help here.", banner.text.toString())
        val text = banner.text as Spanned
        // single() also asserts that the banner holds exactly one clickable span.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("get help here", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        link.onClick(banner)
        // The help link starts MainActivity with fragment_type 700, and launching that intent must
        // resume INeedHelpFragment.
        val help = launch<MainActivity>(nextStarted().also { assertEquals(700, it.getIntExtra("fragment_type", -1)) })
        waitUntil { find(help.supportFragmentManager, INeedHelpFragment::class.java)?.isResumed == true }
    }

    // J67: staff get no banner.
    @Test
    fun staffSeeNoDelayedRepliesBanner() {
        signIn<Activity>("coach@example.com", "password3")
        val chat = openChat("conversationId" to 1)
        waitUntil { rows(chat).size == 2 }
        // For staff the banner view is missing from the layout entirely, not merely hidden.
        assertNull(chat.findViewById<View>(R.id.chat_notification_message))
    }

    // J68: the coach tab shows Messages and Calls, opens on Calls, and the FAB acts for the visible tab.
    @Test
    fun coachTabOpensOnCallsAndFabFollowsTab() {
        val main = signIn<MainActivity>()
        main.findViewById<View>(R.id.coach_menu_btn).performClick()
        waitUntil { true }
        val tabs = main.findViewById<ViewGroup>(R.id.sliding_tabs)
        assertEquals(listOf("Messages", "Calls"), texts(tabs))
        // The pager starts on item 1, which is the Calls tab.
        assertEquals(1, main.findViewById<ViewPager>(R.id.pager).currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Intents started while the tab opened are cleared, so the next one read is the FAB's.
        drainStarted()
        main.findViewById<View>(R.id.fab).performClick()
        assertTrue(nextStarted().component!!.className.endsWith("NewMeetingActivity"))

        (tabs.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        val list = find(main.supportFragmentManager, MessagesFragment::class.java)!!
        waitUntil { list.isResumed && rows(list).size == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.findViewById<View>(R.id.fab).performClick()
        val next = nextStarted()
        assertEquals(NewConversationActivity::class.java.name, next.component!!.className)
        // The FAB passes the loaded list on as JSON text, which must contain the "conversations"
        // key.
        assertTrue(next.getStringExtra("conversations")!!.contains("\"conversations\""))
    }

    // ---- helpers -------------------------------------------------------------------------------------------------

    private fun texts(view: View): List<String> = when {
        // isShown also checks ancestors, so anything under a hidden parent adds no text.
        !view.isShown -> listOf()
        // Blank texts are dropped, so empty labels do not appear in the compared lists.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** A conversation row as the user reads it: name, role label, latest message (not its time). */
    private fun summary(row: View) = texts(row) - row.findViewById<TextView>(R.id.conversation_time).text.toString()

    private fun emptyState(fragment: Fragment): View = fragment.requireView().findViewById(R.id.empty_state)

    private fun rows(fragment: Fragment): List<View> = rows(fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view))

    private fun rows(chat: Activity): List<View> = rows(chat.findViewById<RecyclerView>(R.id.conversation_messages_recycler_view))

    /**
     * Only attached children are seen, so off-screen items are missing. Sorting by adapter
     * position gives reading order, and take caps the list at itemCount when more children are
     * attached.
     */
    private fun rows(recycler: RecyclerView): List<View> {
        val adapter = recycler.adapter ?: return listOf()
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .sortedBy { recycler.getChildAdapterPosition(it) }.take(adapter.itemCount)
    }

    /**
     * Returns null when no adapter is set yet, which never equals the counts awaited.
     */
    private fun count(chat: Activity) = chat.findViewById<RecyclerView>(R.id.conversation_messages_recycler_view).adapter?.itemCount

    private fun body(row: View) = row.findViewById<TextView>(R.id.message_body).text.toString()

    /**
     * A row counts as mine when its gravity has the END bit set. The cast fails on any row that is
     * not a LinearLayout.
     */
    private fun isMine(row: View) = ((row as LinearLayout).gravity and android.view.Gravity.END) == android.view.Gravity.END

    /**
     * Searches depth-first and returns the first match. It descends into child fragment managers
     * only for fragments that are added.
     */
    private fun <T : Fragment> find(fm: FragmentManager, cls: Class<T>): T? {
        for (f in fm.fragments) {
            if (cls.isInstance(f)) return cls.cast(f)
            if (f.isAdded) find(f.childFragmentManager, cls)?.let { return it }
        }
        return null
    }

    /** Opens the Messages screen: the bottom tab where the user has one, else the app's fragment_type 200 route. */
    private fun openMessages(main: Activity, byTab: Boolean = false): MessagesFragment {
        // With byTab the current activity hosts the list. Otherwise a fresh MainActivity is
        // launched with fragment_type 200.
        val activity: FragmentActivity = if (byTab) {
            main.findViewById<View>(R.id.messages_menu_btn).performClick()
            main as FragmentActivity
        } else {
            launch(Intent(main, MainActivity::class.java).putExtra("fragment_type", 200))
        }
        waitUntil { find(activity.supportFragmentManager, MessagesFragment::class.java)?.isResumed == true }
        val list = find(activity.supportFragmentManager, MessagesFragment::class.java)!!
        // Waiting for the loading view to hide ensures the rows or empty state have been filled.
        waitUntil { !list.requireView().findViewById<View>(R.id.loading).isShown }
        drainStarted()
        return list
    }

    /** Opens the new-conversation screen from the Messages FAB, once the list has loaded. */
    private fun openNewConversation(main: Activity): NewConversationActivity {
        // The tab is used when the layout has a messages button, otherwise the fragment_type
        // route.
        val list = openMessages(main, byTab = main.findViewById<View>(R.id.messages_menu_btn) != null)
        // One second of looper time passes before the FAB is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        list.requireActivity().findViewById<View>(R.id.fab).performClick()
        return launch<NewConversationActivity>(nextStarted()).also { drainStarted() }
    }

    private fun chatIntent(extra: Pair<String, Int>) =
        Intent(RuntimeEnvironment.getApplication(), ConversationActivity::class.java).putExtra(extra.first, extra.second)

    private fun openChat(extra: Pair<String, Int>): ConversationActivity = launch<ConversationActivity>(chatIntent(extra)).also { drainStarted() }

    /** The realtime channel has answered: the screen logs the PubNub status it gets. */
    private fun connected() = ShadowLog.getLogsForTag(ConversationActivity.TAG).any { it.msg.contains("PNConnectedCategory") }

    private fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.conversation_new_message_body).setText(text)
        chat.findViewById<View>(R.id.conversation_new_message_send).performClick()
        waitUntil { true }
    }

    /** A finger tap on a row, as the RecyclerView's touch listeners see it. */
    private fun tap(recycler: RecyclerView, row: View) {
        // Both events share the same down time, and the up event comes 50 ms after it at the row's
        // centre.
        val t = SystemClock.uptimeMillis()
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        waitUntil { true }
    }

    /**
     * Attaches a listener to conversation 1's typing path and waits for its first snapshot. An
     * absent node becomes an empty map, so the wait ends even when nobody is typing.
     */
    private fun typingNames(): Map<String, Any?> {
        var value: Any? = null
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("/realtime/chat/1/typing")
            .addValueEventListener(object : com.google.firebase.database.ValueEventListener {
                override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) { value = snapshot.value ?: mapOf<String, Any>() }
                override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
            })
        waitUntil { value != null }
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }

    // ---- the other user, over HTTP as their app signs requests --------------------------------------------------

    private fun post(session: Pair<String, String>, conversationId: Int, body: String) {
        // Posts as the given session's user, so the message arrives as the partner's and not the
        // signed-in user's.
        api("POST", "api/messages/", """{"conversation_id":$conversationId,"body":"$body"}""", session)
    }

    /**
     * Always reads conversation 1 and returns the bodies of its latest messages in server order.
     */
    private fun messages(session: Pair<String, String>): List<String> =
        api("GET", "api/conversations/1", null, session).getAsJsonArray("latest_messages").map { it.asJsonObject.get("body").asString }
}
