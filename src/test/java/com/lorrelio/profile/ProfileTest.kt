/*
 * Drives the app through Robolectric against a stub server to check profile, settings,
 * push-notification and account-removal flows. Each test signs in through helpers inherited from
 * AppTest, acts on real activities, views and dialogs, then checks both the screens and what the
 * server now holds. Server state is read back through api and http calls, and the app's state
 * through UserSingleton and the app NotificationManager. The helpers at the end chain screens:
 * started captures the next started Intent, launch turns it into an activity, and crop answers a
 * crop-and-pick sequence. Tests that change the default time zone depend on restoreZone running
 * afterwards.
 */
package com.lorrelio.profile

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import berlin.volders.badger.CountBadge
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrelio.AppTest
import com.lorrelio.R
import com.lorrelio.activity.ConversationActivity
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.RemoveMeActivity
import com.lorrelio.activity.meeting.MeetingActivity
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.activity.onboarding.SplashActivity
import com.lorrelio.activity.profile.ChangePasswordActivity
import com.lorrelio.activity.profile.EditProfileActivity
import com.lorrelio.activity.profile.EditProfileBackgroundActivity
import com.lorrelio.manager.NotificationManager
import com.lorrelio.utils.MelonMessagingService
import com.lorrelio.utils.TimeZoneUtils
import com.lorrelio.utils.UserSingleton
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.TimeZone

/** Profile, settings, notifications and push (J15-J19, J42-J44, J46, J48, J49). */
class ProfileTest : AppTest() {

    /**
     * Each of these three getters runs again on every access, so tray and unread always reflect
     * the current notification shade and unread count rather than a snapshot.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The Android notification service is written out in full because NotificationManager in this
     * file refers to the app's own class.
     */
    private val tray get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
    private val unread get() = NotificationManager.getInstance(app).unreadCount
    /**
     * JUnit creates a new instance for each test, so this holds the zone in effect before the test
     * began.
     */
    private val defaultZone = TimeZone.getDefault()

    /**
     * Tests call TimeZone.setDefault, which changes the whole JVM, so without this a zone would
     * leak into later tests.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    // J15: a changed time zone is sent at sign-in, and again when the system reports a change.
    @Test
    fun timeZoneIsSentAtSignInAndOnChange() {
        // Asia/Kolkata sits at UTC+5:30, so the offset expected on the server is 5.5 hours, sent
        // as a decimal number of hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        signIn<MainActivity>()
        waitUntil { serverUser()["time_zone"].asString == "Asia/Kolkata" }
        assertEquals(5.5, serverUser()["time_zone_offset"].asDouble, 0.0)
        // The app's cached user must also pick up the offset; 5.5 is exactly representable as a
        // float, so == is a safe comparison here.
        waitUntil { UserSingleton.getInstance().user?.timeZoneOffset == 5.5f }

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // Only this broadcast action should trigger a resend; Asia/Tokyo at UTC+9 gives an
        // expected offset of 9.0.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        waitUntil { serverUser()["time_zone"].asString == "Asia/Tokyo" }
        assertEquals(9.0, serverUser()["time_zone_offset"].asDouble, 0.0)
    }

    // J15: the same offset under another zone sends nothing, and other broadcasts are ignored.
    @Test
    fun unchangedOffsetIsNotSent() {
        // Sign-in records Etc/UTC with offset 0 as the baseline.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"))
        signIn<MainActivity>()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // Tokyo's offset differs, but a battery-low broadcast is not a time-zone change, so
        // nothing may be sent.
        TimeZoneUtils().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        // Africa/Abidjan is also at offset 0, so even with a relevant broadcast the offset is
        // unchanged and the stored zone must stay Etc/UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Abidjan"))
        TimeZoneUtils().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        settle()
        assertEquals("Etc/UTC", serverUser()["time_zone"].asString)
    }

    // J16: the token fetched at sign-in and a refreshed one reach the server.
    @Test
    fun deviceTokenIsSent() {
        signIn<MainActivity>()
        // result is read straight away, so the Firebase token task is expected to be complete once
        // sign-in returns.
        val fetched = FirebaseMessaging.getInstance().token.result
        waitUntil { fetched in deviceTokens() }

        // onNewToken is called on a freshly created service, just as the system would call it on
        // refresh.
        Robolectric.buildService(MelonMessagingService::class.java).create().get().onNewToken("refreshed-token")
        waitUntil { "refreshed-token" in deviceTokens() }
    }

    // J17: a push with a notification part and custom_data shows a notification and refreshes the unread count.
    @Test
    fun pushShowsNotificationAndRefreshesCount() {
        signIn<MainActivity>()
        settle()
        // The stub server starts with one unread notification; marking it read directly on the
        // server below means the count can only reach 0 if the push makes the app fetch it again.
        assertEquals(1, unread)
        signed("POST", "api/notifications/mark_as_read", session = session())

        receive(push("meetings/1"))
        // single() fails the test if the push produced zero notifications or more than one.
        val shown = tray.allNotifications.single()
        assertEquals("Casey Coach", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your call is confirmed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        waitUntil { unread == 0 }
    }

    // J17: pushes without a notification part, without url/batch/type, in the old format, with bad
    // or no custom_data, or with an empty body show nothing; resource_type stands in for notification_type.
    @Test
    fun pushesWithoutTheirPartsShowNothing() {
        signIn<MainActivity>()
        // custom holds every field a valid push needs; each message below takes one part away or
        // spoils it.
        val custom = """{"url":"meetings/1","notification_batch":"b1","notification_type":"meeting"}"""
        val note = RemoteMessage.Notification("T", "B")
        // Message 1 has custom_data but no notification part.
        receive(RemoteMessage("1", null, mapOf("custom_data" to custom)))
        // Message 2 leaves out notification_type.
        receive(RemoteMessage("2", note, mapOf("custom_data" to """{"url":"meetings/1","notification_batch":"b1"}""")))
        // Message 3 carries a data key as well, the old format, which must be ignored even though
        // custom_data is valid.
        receive(RemoteMessage("3", note, mapOf("custom_data" to custom, "data" to "{}")))
        // Message 4 has custom_data that is not valid JSON, and message 5 has none at all.
        receive(RemoteMessage("4", note, mapOf("custom_data" to "{not json")))
        receive(RemoteMessage("5", note, mapOf()))
        // Message 6 is complete except that its body is an empty string.
        receive(RemoteMessage("6", RemoteMessage.Notification("T", ""), mapOf("custom_data" to custom)))
        assertTrue(tray.allNotifications.isEmpty())
        // Only resource_type replaces notification_type here, and this message alone must show a
        // notification.
        receive(RemoteMessage("7", note, mapOf("custom_data" to """{"url":"meetings/1","notification_batch":"b1","resource_type":"meeting"}""")))
        assertEquals(1, tray.allNotifications.size)
    }

    // J18: tapping the notification opens Splash, which lands on the screen the url deep-links to.
    @Test
    fun tappingNotificationOpensItsScreen() {
        signIn<MainActivity>()
        // The url is absolute here, with the stub server's base in front, to check that full links
        // deep-link just as relative paths do.
        receive(push(StubServer.BASE + "meetings/1"))
        // The notification's content intent goes to Splash first and not straight to the target
        // screen.
        val splash = started { tray.allNotifications.single().contentIntent.send() }
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // Each launch hands the captured intent on, so the url travels Splash, then Main, then
        // Meeting.
        val main = started { launch<SplashActivity>(splash) }
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val screen = started { launch<MainActivity>(main) }
        assertEquals(MeetingActivity::class.java.name, screen.component!!.className)
        // The meeting id 1 comes from the trailing segment of meetings/1.
        assertEquals(1, screen.getIntExtra("meeting_id", -1))
    }

    // J19: dismissing the notification broadcasts NOTIFICATION_DELETE, and the receiver refreshes the unread count.
    @Test
    fun dismissingNotificationRefreshesCount() {
        signIn<MainActivity>()
        receive(push("meetings/1"))
        settle()
        // As in the push test, the count is made 0 on the server so only a refresh after dismissal
        // can bring the app down to 0.
        assertEquals(1, unread)
        signed("POST", "api/notifications/mark_as_read", session = session())
        val dismissed = tray.allNotifications.single().deleteIntent
        // The delete intent's action string is checked exactly, since the receiver matches on it.
        assertEquals("com.lorrelio.NOTIFICATION_DELETE", shadowOf(dismissed).savedIntent.action)
        dismissed.send()
        waitUntil { unread == 0 }
    }

    // J42: Edit Profile is prefilled, a cropped avatar and changed fields are saved, and the saved user comes back.
    @Test
    fun editProfileSavesToServer() {
        // The controller form is used so the main activity comes from a sign-in whose login screen
        // has been closed.
        val main = signInKeepingMain().get()
        val edit = editProfile(main)
        assertEquals("pat", text(edit, R.id.usernameEdit))
        assertEquals("Pat", text(edit, R.id.firstNameEdit))
        assertEquals("01234 567890", text(edit, R.id.phoneEdit))
        // The birth date is shown in a display format here and stored as ISO 1980-04-12, as
        // checked after saving.
        assertEquals("Apr 12 1980", text(edit, R.id.dobEdit))
        assertEquals("Walking every day and learning to sleep better.", text(edit, R.id.bioEdit))
        assertEquals(View.GONE, edit.findViewById<View>(R.id.locationView).visibility)
        assertEquals("North", spinner(edit, R.id.regionSpinner).selectedItem)
        assertEquals("North 1", spinner(edit, R.id.districtSpinner).selectedItem)
        assertEquals("Prefer not to say", spinner(edit, R.id.ethnicitySpinner).selectedItem)
        // Seven entries include the placeholder in position 0, so six are real choices.
        assertEquals(7, spinner(edit, R.id.ethnicitySpinner).adapter.count)
        // Position 0 of every spinner is a prompt, which is why the selections below start
        // counting real items at 1.
        assertEquals(listOf("Region", "District", "Ethnicity"),
            listOf(R.id.regionSpinner, R.id.districtSpinner, R.id.ethnicitySpinner).map { spinner(edit, it).adapter.getItem(0).toString() })

        edit.findViewById<EditText>(R.id.bioEdit).setText("Sleeping well now")
        // Index 2 is the second real region, South; the district list reloads for it, so the wait
        // holds until its first real entry is South 1.
        spinner(edit, R.id.regionSpinner).setSelection(2)
        waitUntil { spinner(edit, R.id.districtSpinner).adapter.getItem(1) == "South 1" }
        // District index 2 is South 2 and ethnicity index 1 is the first real ethnicity, saved as
        // Asian below.
        spinner(edit, R.id.districtSpinner).setSelection(2)
        spinner(edit, R.id.ethnicitySpinner).setSelection(1)
        waitUntil { true }
        // The avatar button opens a chooser dialog, and item 0 leads to the crop screen answered
        // by crop.
        edit.findViewById<View>(R.id.avatarButton).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        crop(edit)
        shadowOf(edit).clickMenuItem(R.id.action_done)

        waitUntil { serverUser()["bio"].asString == "Sleeping well now" }
        // The screen closes only after a successful save, so this wait follows the server check.
        waitUntil { edit.isFinishing }
        val saved = serverUser()
        assertEquals("South", saved["region"].asString)
        assertEquals("South 2", saved["district"].asString)
        assertEquals("Asian", saved["ethnicity"].asString)
        assertEquals("Pat", saved["first_name"].asString)
        assertEquals("1980-04-12", saved["dob"].asString)
        assertTrue(saved["profile_image_url"].asString.contains("/files/avatars/1-"))
        // The saved user replaces the app's copy (its avatar url is made by the server).
        waitUntil { UserSingleton.getInstance().user?.profileImageUrl == saved["profile_image_url"].asString }
    }

    // J42: an invalid e-mail is flagged as typed; a blank one is refused by the server and nothing changes,
    // while the screen stays open with the edits.
    @Test
    fun editProfileEmailErrors() {
        // signIn returns the main activity, which editProfile drives to the edit screen.
        val edit = editProfile(signIn<MainActivity>())
        edit.findViewById<EditText>(R.id.emailEdit).setText("not-an-email")
        // Validation runs as the text changes, without a submit.
        assertEquals("Please enter a valid email address", edit.findViewById<TextInputLayout>(R.id.emailInput).error)
        edit.findViewById<EditText>(R.id.emailEdit).setText("")
        // A blank e-mail clears the error locally, so blank is left for the server to reject.
        assertNull(edit.findViewById<TextInputLayout>(R.id.emailInput).error)
        edit.findViewById<EditText>(R.id.bioEdit).setText("Changed")
        shadowOf(edit).clickMenuItem(R.id.action_done)
        // The toast text comes back from the server's rejection; the asserts after it show the
        // failed save keeps the edits on screen and leaves the server copy as it was.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Email can't be blank" }
        assertFalse(edit.isFinishing)
        assertEquals("Changed", text(edit, R.id.bioEdit))
        assertEquals("patient@example.com", serverUser()["email"].asString)
        assertEquals("Walking every day and learning to sleep better.", serverUser()["bio"].asString)
    }

    // J43: the backgrounds load with the current one chosen, an uploaded image becomes a tile, and the tile chosen is saved with the profile.
    @Test
    fun profileBackgroundIsUploadedChosenAndSaved() {
        val edit = editProfile(signIn<MainActivity>())
        // The started intent is kept as the request so its result can be delivered back to the
        // edit screen later.
        val request = started { edit.findViewById<View>(R.id.backgroundButton).performClick() }
        val backgrounds = launch<EditProfileBackgroundActivity>(request)
        val grid = backgrounds.findViewById<RecyclerView>(R.id.profileThemesRecycler)
        // The three tiles are the add-new tile and two backgrounds; index 1 is the one currently
        // in use.
        waitUntil { grid.childCount == 3 }
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById<View>(R.id.add_new).visibility)
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById<View>(R.id.selected_outline).visibility)
        assertEquals(View.GONE, grid.getChildAt(2).findViewById<View>(R.id.selected_outline).visibility)

        grid.getChildAt(0).findViewById<View>(R.id.image).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        crop(backgrounds)
        // The uploaded image adds a fourth tile, but the server counts three themes because the
        // add tile is not one.
        waitUntil { grid.childCount == 4 }
        assertEquals(3, api("GET", "api/users/1/themes", session = session())["themes"].asJsonArray.size())

        // Picking the new tile moves the outline from index 1 to index 3.
        grid.getChildAt(3).findViewById<View>(R.id.image).performClick()
        waitUntil { true }
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById<View>(R.id.selected_outline).visibility)
        assertEquals(View.GONE, grid.getChildAt(1).findViewById<View>(R.id.selected_outline).visibility)
        backgrounds.findViewById<View>(R.id.nextButton).performClick()
        assertTrue(backgrounds.isFinishing)
        // The background screen's result has to be passed by hand to the edit screen, which then
        // sends the chosen tile with the profile.
        shadowOf(edit).receiveResult(request, shadowOf(backgrounds).resultCode, shadowOf(backgrounds).resultIntent)
        shadowOf(edit).clickMenuItem(R.id.action_done)
        waitUntil { serverUser()["user_theme_image_id"].asInt == 3 }
    }

    // J44: a rule-breaking or unmatched new password is flagged and not sent; a wrong current one shows the
    // server's error; the right one changes the password.
    @Test
    fun changePassword() {
        val edit = editProfile(signIn<MainActivity>())
        val change = launch<ChangePasswordActivity>(started { edit.findViewById<View>(R.id.changePasswordButton).performClick() })
        // Fills all three fields and submits, then lets the resulting work run.
        fun submit(current: String, new: String, confirm: String) {
            change.findViewById<EditText>(R.id.oldPasswordEdit).setText(current)
            change.findViewById<EditText>(R.id.newPasswordEdit).setText(new)
            change.findViewById<EditText>(R.id.confirmPasswordEdit).setText(confirm)
            shadowOf(change).clickMenuItem(R.id.action_done)
            waitUntil { true }
        }
        // Returns null when the field shows no error.
        fun error(id: Int) = change.findViewById<TextInputLayout>(id).error?.toString()

        // Each field breaks a different rule: blank current password, a new one under 8
        // characters, and a confirmation that does not match.
        submit("", "short", "different1")
        assertEquals("This field is required", error(R.id.oldPasswordInput))
        assertEquals("The password must have at least 8 characters", error(R.id.newPasswordInput))
        assertEquals("The passwords do not match", error(R.id.confirmPasswordInput))
        // A null request shows the screen never started a server call for the invalid input.
        assertNull(change.request)

        submit("password9", "newpass123", "newpass123")
        // The server's error shows up in a custom toast view, read through toastMessage rather
        // than the plain toast text.
        waitUntil { toastMessage() == "Current password is incorrect" }
        assertFalse(change.isFinishing)

        submit("password1", "newpass123", "newpass123")
        waitUntil { change.isFinishing }
        // http returns a pair whose first element is the status code; logging in with the new
        // password succeeds and the old one now fails.
        assertEquals(200, http("POST", "api/session", """{"email":"patient@example.com","password":"newpass123"}""").first)
        assertEquals(401, http("POST", "api/session", """{"email":"patient@example.com","password":"password1"}""").first)
    }

    // J46: the list shows the server's notifications, a row opens its link, and leaving marks them read so the badge drops.
    @Test
    fun notificationsListOpensLinkAndMarksRead() {
        // The controller is kept so the main screen can be paused and resumed, which drives the
        // mark-as-read step.
        val controller = signInKeepingMain()
        val main = controller.get()
        // While there are unread notifications the drawer item's icon is a CountBadge holding the
        // count.
        waitUntil { (badge(main) as? CountBadge)?.count == 1 }
        main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(R.id.notification_menu_btn, 0)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount == 2 }
        assertEquals("Casey Coach sent you a message", list.getChildAt(0).findViewById<TextView>(R.id.message_notification).text)
        assertEquals("Your call with Casey Coach is confirmed", list.getChildAt(1).findViewById<TextView>(R.id.message_notification).text)

        val opened = started { list.getChildAt(0).performClick() }
        assertEquals(ConversationActivity::class.java.name, opened.component!!.className)
        // The first row is a message notification, so it opens the conversation with id 1.
        assertEquals(1, opened.getIntExtra("conversationId", -1))
        // Pausing the main screen, as when leaving the list, is what marks the notifications read;
        // every viewed_at on the server must then be non-null.
        controller.pause()
        waitUntil { api("GET", "api/notifications", session = session())["notifications"].asJsonArray.all { !it.asJsonObject["viewed_at"].isJsonNull } }
        controller.resume()
        // Once the count is zero the icon is no longer a CountBadge.
        waitUntil { badge(main) !is CountBadge }
    }

    // J48: the units switch updates the user on the server and in the app.
    @Test
    fun unitsSwitchUpdatesUser() {
        val main = signIn<MainActivity>()
        main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(R.id.settings_menu_btn, 0)
        val switch = main.findViewById<SwitchCompat>(R.id.usMeasurementSystem)
        // The switch starts off, matching the server's false value.
        assertFalse(switch.isChecked)
        val before = UserSingleton.getInstance().user
        switch.performClick()
        waitUntil { serverUser()["us_measurement_system"].asBoolean }
        // The identity check proves the app swapped in a new user object rather than changing the
        // old one.
        waitUntil { UserSingleton.getInstance().user !== before }
        assertTrue(UserSingleton.getInstance().user!!.usMeasurementSystem)
    }

    // J49: with the leaving survey answered, the answers and the deletion reach the server and the user is logged out.
    @Test
    fun removeMeSendsSurveyDeletesAndLogsOut() {
        val remove = removeMe()
        assertEquals("Why are you leaving?", remove.findViewById<TextView>(R.id.question1_label).text)
        assertEquals("How could we improve?", remove.findViewById<TextView>(R.id.question2_label).text)
        assertEquals(View.GONE, remove.findViewById<View>(R.id.simple_title).visibility)
        val options = remove.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { options.childCount == 4 }
        options.getChildAt(1).performClick()
        remove.findViewById<EditText>(R.id.how_to_improve).setText("More reminders")
        remove.findViewById<Button>(R.id.remove_me_btn).performClick()
        // Confirming in the dialog deletes the account and leads to the login screen.
        val next = started { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        // The stub keeps a record of deleted users, and exactly one must be present.
        val gone = JsonParser.parseString(http("POST", "stub/data?value=deleted_users").second).asJsonArray.single().asJsonObject
        assertEquals("patient@example.com", gone["email"].asString)
        assertEquals("[\"I don't have time\"]", gone["leaving_options"].toString())
        assertEquals("More reminders", gone["other_leaving_reasons"].asString)
        // After deletion the old password no longer signs in.
        assertEquals(401, http("POST", "api/session", """{"email":"patient@example.com","password":"password1"}""").first)
    }

    // J49: cancelling closes the screen and keeps the account.
    @Test
    fun removeMeCancelKeepsAccount() {
        val remove = removeMe()
        remove.findViewById<Button>(R.id.remove_me_btn).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { remove.isFinishing }
        settle()
        assertEquals("patient@example.com", serverUser()["email"].asString)
        // The user is still signed in locally, as well as kept on the server.
        assertTrue(UserSingleton.getInstance().loggedIn())
    }

    // ---- helpers ----

    /** Opens Profile from the drawer and Edit Profile from its button, as the user does. */
    private fun editProfile(main: MainActivity): EditProfileActivity {
        // The profile screen is opened through the drawer, as a user would.
        main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(R.id.profile_menu_btn, 0)
        // Advances the main looper's clock by one second, running tasks posted with delays up to
        // then, before the fab is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return launch(started { main.findViewById<View>(R.id.fab).performClick() })
    }

    /**
     * Signs in, opens settings from the drawer and taps its remove-me button to reach the removal
     * screen.
     */
    private fun removeMe(): RemoveMeActivity {
        val main = signIn<MainActivity>()
        main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(R.id.settings_menu_btn, 0)
        return launch(started { main.findViewById<View>(R.id.remove_me_btn).performClick() })
    }

    /** Signs in as the patient like signIn(), but closes the finished login screen and keeps the main screen's controller. */
    private fun signInKeepingMain() = Robolectric.buildActivity(MainActivity::class.java, signInNext()).setup()

    /** Answers the crop screen that [owner] started with a picked image and returns its result to [owner]. */
    private fun crop(owner: Activity) {
        // The owner must have started the crop screen for a result, or the class check fails.
        val cropRequest = shadowOf(owner).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, cropRequest.component!!.className)
        // On setup the cropper starts its own image-pick request, which is answered below.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        val pick = shadowOf(cropper).nextStartedActivityForResult.intent
        // A 60 by 40 bitmap is written as PNG to the cache folder to stand in for the picked
        // photo.
        val image = File(app.cacheDir, "picked.png")
        image.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The pick is answered with RESULT_OK and a file Uri, letting the cropper finish with its
        // own result.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The cropper's result code and intent are passed to the owner under its original request.
        shadowOf(owner).receiveResult(cropRequest, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        waitUntil { true }
    }

    /** Lets the requests in flight finish and their answers arrive. */
    private fun settle() {
        // A fixed 500 ms of wall-clock time, not looper time, gives work off the main thread a
        // chance to finish before the wait below.
        Thread.sleep(500)
        waitUntil { true }
    }

    /** Runs [action] and returns the activity it starts (earlier starts are dropped first). */
    private fun started(action: () -> Unit): Intent {
        // Earlier started intents are dropped first so the one returned belongs to this action.
        drainStarted()
        action()
        return nextStarted()
    }

    /**
     * The badge is read from the drawer's notifications item icon.
     */
    private fun badge(main: MainActivity) = main.findViewById<NavigationView>(R.id.left_drawer).menu.findItem(R.id.notification_menu_btn).icon

    private fun text(activity: Activity, id: Int) = activity.findViewById<EditText>(id).text.toString()

    private fun spinner(activity: Activity, id: Int) = activity.findViewById<Spinner>(id)

    /**
     * Each step is null-safe, so this returns null when no toast exists or its view has no
     * notificationText.
     */
    private fun toastMessage() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.notificationText)?.text?.toString()

    /**
     * Builds a complete push with the given url, always with the same sender title and body.
     */
    private fun push(url: String) = RemoteMessage("m1", RemoteMessage.Notification("Casey Coach", "Your call is confirmed"),
        mapOf("custom_data" to """{"url":"$url","notification_batch":"batch-1","notification_type":"meeting"}"""))

    private fun receive(message: RemoteMessage) {
        // A new service instance handles each message, as the system may create one per delivery.
        Robolectric.buildService(MelonMessagingService::class.java).create().get().onMessageReceived(message)
        waitUntil { true }
    }

    /**
     * Lists the device token of every session the stub holds, mapping a missing or JSON-null token
     * to null.
     */
    private fun deviceTokens(): List<String?> =
        JsonParser.parseString(http("POST", "stub/sessions").second).asJsonArray.map { it.asJsonObject["device_token"]?.takeUnless { t -> t.isJsonNull }?.asString }

    /**
     * Fetches the current user from the server on every call, so each check sees fresh data.
     */
    private fun serverUser(): JsonObject = api("GET", "api/current_user", session = session())["current_user"].asJsonObject
}
