/*
 * Robolectric tests of the signed-in main screen: which navigation items each role and server
 * feature set shows, where sign-in lands, the permission requests at start, the drawer header and
 * partner logo, the unread badge, the survey nag bar, the help button and deep-link routing. Each
 * test signs in through AppTest's signInMain, sometimes after StubServer.patch has changed the
 * server data it reads. It then drives MainActivity's views directly and checks the current
 * fragment, the intents started or the WebView shadow. Order matters: a patch has to come before
 * signInMain to shape what is read at start, and later steps in a test build on server state that
 * earlier steps changed.
 */
package com.lorrelio.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import berlin.volders.badger.CountBadge
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.helpscout.beacon.Beacon
import com.helpscout.beacon.ui.BeaconActivity
import com.lorrelio.AppTest
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.fragment.AboutThisAppFragment
import com.lorrelio.fragment.CommunityFragment
import com.lorrelio.fragment.HomeFragment
import com.lorrelio.fragment.INeedHelpFragment
import com.lorrelio.fragment.LivingWellFragment
import com.lorrelio.fragment.MedicalRecordsFragment
import com.lorrelio.fragment.MessagesCallsFragment
import com.lorrelio.fragment.MessagesFragment
import com.lorrelio.fragment.MyPatientsFragment
import com.lorrelio.fragment.MyProgramFragment
import com.lorrelio.fragment.NotificationsFragment
import com.lorrelio.fragment.ProfileFragment
import com.lorrelio.fragment.RemindersFragment
import com.lorrelio.fragment.ResourcesFragment
import com.lorrelio.fragment.SettingsFragment
import com.lorrelio.fragment.SurveysFragment
import com.lorrelio.fragment.meeting.CallsFragment
import com.lorrelio.fragment.programme.JournalFragment
import com.lorrelio.model.User
import com.lorrelio.utils.DeepLink
import com.lorrelio.utils.WebViewUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer

/**
 * Root of every expected page address; paths are appended without a leading slash, so BASE +
 * "profile" is the profile page.
 */
private const val BASE = "http://localhost:8089/"

/**
 * Keeps only visible items, in menu order, so an assertion checks both which items a role or
 * feature set shows and their order; for example, home (visible), surveys (hidden), about
 * (visible) gives [home, about].
 */
private fun ids(menu: android.view.Menu) = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }

/**
 * Clicks the toolbar's navigation button, found as the first ImageButton among the toolbar's
 * children; first throws NoSuchElementException if the toolbar has no ImageButton.
 */
private fun openDrawer(main: MainActivity) {
    val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
}

/**
 * Uses AppTest for signing in, launching activities, waiting, selecting menu items and raw HTTP
 * calls with (status, body) results.
 */
class MainScreenTest : AppTest() {

    // J21: a patient's bottom bar and drawer are built from role and features, it lands on Home
    // (melon_home), and each item shows its screen.
    @Test
    fun patientNavigation() {
        // With no arguments, signInMain signs in the default patient; get() gives the created
        // MainActivity.
        val main = signInMain().get()
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val drawer = main.findViewById<NavigationView>(R.id.left_drawer).menu
        assertEquals(listOf(R.id.home_menu_btn, R.id.community_menu_btn, R.id.journal_menu_btn, R.id.coach_menu_btn,
            R.id.programme_menu_btn), ids(bottom.menu))
        // Surveys is left out here because it only becomes visible after the drawer is opened
        // further down.
        assertEquals(listOf(R.id.resources_menu_btn, R.id.resources_favorites_menu_btn, R.id.profile_menu_btn,
            R.id.documents_menu_btn, R.id.reminders_menu_btn, R.id.notification_menu_btn, R.id.i_need_help_menu_btn,
            R.id.settings_menu_btn, R.id.about_menu_btn, R.id.logout_menu_btn), ids(drawer))
        assertTrue(main.currentFragment is HomeFragment)
        // Opening the drawer re-reads the features: new_surveys shows Surveys.
        openDrawer(main)
        // Polls instead of asserting at once, because the item's visibility changes when the
        // features are re-read, not when the click returns.
        waitUntil { drawer.findItem(R.id.surveys_menu_btn).isVisible }
        // mapOf keeps insertion order, so Home is checked after the other bottom items, as a
        // switch back rather than the start state; both resource items are expected to show
        // ResourcesFragment.
        val screens = mapOf(R.id.community_menu_btn to CommunityFragment::class, R.id.journal_menu_btn to JournalFragment::class,
            R.id.coach_menu_btn to MessagesCallsFragment::class, R.id.programme_menu_btn to LivingWellFragment::class,
            R.id.home_menu_btn to HomeFragment::class, R.id.resources_menu_btn to ResourcesFragment::class,
            R.id.resources_favorites_menu_btn to ResourcesFragment::class, R.id.profile_menu_btn to ProfileFragment::class,
            R.id.documents_menu_btn to MedicalRecordsFragment::class, R.id.reminders_menu_btn to RemindersFragment::class,
            R.id.notification_menu_btn to NotificationsFragment::class, R.id.i_need_help_menu_btn to INeedHelpFragment::class,
            R.id.surveys_menu_btn to SurveysFragment::class, R.id.settings_menu_btn to SettingsFragment::class,
            R.id.about_menu_btn to AboutThisAppFragment::class)
        for ((id, screen) in screens) {
            select(main, id)
            waitUntil { true }
            val shown = main.supportFragmentManager.findFragmentById(R.id.content_layout)
            // Checks that the container holds the expected type, that this is the very instance
            // MainActivity reports as current, and that it has reached resumed; the message names
            // the id and the fragment found.
            assertTrue("$id shows $shown", screen.isInstance(shown) && shown === main.currentFragment && shown!!.isResumed)
            // For bottom-bar items the bar must check the selected one; drawer-only items give
            // null from findItem, so both sides are false. For example, community expects true ==
            // isChecked, settings expects false == false.
            assertEquals(bottom.menu.findItem(id) != null, bottom.menu.findItem(id)?.isChecked ?: false)
        }
    }

    // J21, J32: staff get Community, My patients, Calls, Messages and Resources, land on their
    // landing page, and My patients loads coached_patients signed.
    @Test
    fun staffNavigation() {
        // Signs in as a staff account, which changes both menus below.
        val main = signInMain("coach@example.com", "password3").get()
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val drawer = main.findViewById<NavigationView>(R.id.left_drawer).menu
        assertEquals(listOf(R.id.community_menu_btn, R.id.my_patients_btn, R.id.calls_menu_btn, R.id.messages_menu_btn,
            R.id.resources_menu_btn), ids(bottom.menu))
        // Home, Journal and Programme move from the bottom bar into the drawer for staff.
        assertEquals(listOf(R.id.home_menu_btn, R.id.journal_menu_btn, R.id.programme_menu_btn, R.id.resources_favorites_menu_btn,
            R.id.profile_menu_btn, R.id.documents_menu_btn, R.id.reminders_menu_btn, R.id.notification_menu_btn,
            R.id.settings_menu_btn, R.id.about_menu_btn, R.id.logout_menu_btn), ids(drawer))
        // The staff landing page here is still HomeFragment, although Home is not in the bottom
        // bar.
        assertTrue(main.currentFragment is HomeFragment)
        select(main, R.id.calls_menu_btn)
        assertTrue(main.currentFragment is CallsFragment)
        select(main, R.id.messages_menu_btn)
        assertTrue(main.currentFragment is MessagesFragment)
        select(main, R.id.my_patients_btn)
        assertTrue(main.currentFragment is MyPatientsFragment)
        // My patients is a web screen, and its WebView has the id content.
        val web = main.currentFragment!!.requireView().findViewById<WebView>(R.id.content)
        assertPage(web, BASE + "coached_patients", "My patients")
        // The loading view shows until the page has loaded.
        val loading = main.currentFragment!!.requireView().findViewById<View>(R.id.loading)
        assertEquals(View.VISIBLE, loading.visibility)
        // Calls the WebView's client directly to simulate the page finishing; only then does the
        // loading view go away.
        shadowOf(web).webViewClient.onPageFinished(web, BASE + "coached_patients")
        assertEquals(View.GONE, loading.visibility)
    }

    // J18, J21: a surveys notification (fragment_type 900) while new_surveys is off opens the landing screen.
    @Test
    fun surveysNotificationWithoutNewSurveysOpensLandingScreen() {
        // Patched before sign-in so the features read at start already have new_surveys off.
        StubServer.patch("""{"features":{"new_surveys":false}}""")
        val main = signInMain().get()
        // Launches a second MainActivity carrying the surveys fragment_type; because surveys are
        // switched off, it falls back to Home.
        val opened = launch<MainActivity>(Intent(main, MainActivity::class.java).putExtra("fragment_type", 900))
        assertTrue(opened.currentFragment is HomeFragment)
    }

    // J21, J33: without melon_home the patient lands on its landing_page; content_modules with
    // my_program_redesign is the web programme, loaded signed.
    @Test
    fun landingPage() {
        // Also gives user 1 a landing_page, which takes effect only because melon_home is off.
        StubServer.patch("""{"features":{"melon_home":false,"my_program_redesign":true},"users":{"1":{"landing_page":"content_modules"}}}""")
        val main = signInMain().get()
        assertFalse(R.id.home_menu_btn in ids(main.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu))
        assertTrue(main.currentFragment is MyProgramFragment)
        // With my_program_redesign on, the programme loads the redesigned_content_modules path,
        // not content_modules.
        assertPage(webOf(main), BASE + "redesigned_content_modules", "My programme")
    }

    // J22: at start the main screen asks for storage, camera and microphone, through a rationale
    // dialog when Android advises one, and not at all once they are granted.
    @Test
    fun permissionsAtStart() {
        // Robolectric records a permission request as a started activity whose intent lists the
        // permission names under this extra; null means nothing was started. Reading
        // nextStartedActivity also consumes it.
        fun requested(activity: MainActivity) = shadowOf(activity).nextStartedActivity
            ?.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.toList()
        // grant = false leaves the permissions ungranted, so MainActivity has to ask for them.
        val main = signInMain("patient@example.com", "password1", grant = false).get()
        // Compared as a list, so the order in which MainActivity asks matters, and INTERNET is
        // part of the request.
        val wanted = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertEquals(wanted, requested(main))

        // Once Android advises a rationale for the camera, a fresh launch shows a dialog instead
        // of requesting at once, so nothing is recorded.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val again = launch<MainActivity>(Intent(main, MainActivity::class.java))
        assertNull(requested(again))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The request runs from the dialog's click handler, so the main looper is idled before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(wanted, requested(again))

        // Once everything is granted, a new launch requests nothing.
        grantPermissions()
        assertNull(requested(launch(Intent(main, MainActivity::class.java))))
    }

    // J23: the drawer header shows the user and a tap on it opens the profile page.
    @Test
    fun drawerHeaderOpensProfile() {
        val main = signInMain().get()
        val header = main.findViewById<NavigationView>(R.id.left_drawer).getHeaderView(0)
        // The name field shows the account email, and user_name shows the handle prefixed with @.
        assertEquals("patient@example.com", header.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("@pat", header.findViewById<TextView>(R.id.user_name).text.toString())
        // The click goes to the avatar photo inside the header, not to the header view itself.
        header.findViewById<View>(R.id.avatar_photo).performClick()
        assertTrue(main.currentFragment is ProfileFragment)
        // Only the loaded URL is checked here, not the page title.
        assertEquals(BASE + "profile", shadowOf(webOf(main)).lastLoadedUrl)
    }

    // J24: the programme's partner logo shows in the drawer and opens the partner's website.
    @Test
    fun partnerLogoOpensWebsite() {
        val main = signInMain().get()
        val logo = main.findViewById<NavigationView>(R.id.left_drawer).getHeaderView(0).findViewById<View>(R.id.partner_logo)
        assertEquals(View.VISIBLE, logo.visibility)
        logo.performClick()
        // The started intent is compared as an (action, data) pair in a single assertion.
        val visit = nextStarted()
        assertEquals(Intent.ACTION_VIEW to Uri.parse(BASE + "partner"), visit.action to visit.data)
        // Confirms the server actually serves the partner page that the intent points to.
        assertTrue(http("GET", BASE + "partner").second.contains("<h1>Our partner</h1>"))
    }

    // J25: the drawer's notifications item carries the server's unread count, and loses it on
    // resume once the server has none unread.
    @Test
    fun unreadBadgeFollowsServer() {
        // The controller is kept so the activity can be paused and resumed later.
        val controller = signInMain("patient@example.com", "password1")
        val item = controller.get().findViewById<NavigationView>(R.id.left_drawer).menu.findItem(R.id.notification_menu_btn)
        // The icon becomes a CountBadge once the unread count has been fetched; the server starts
        // with one unread.
        waitUntil { (item.icon as? CountBadge)?.count == 1 }
        // Marks everything read through the API with the app's signed headers; first is the HTTP
        // status.
        assertEquals(200, http("POST", BASE + "api/notifications/mark_as_read", headers = WebViewUtils.additionalHttpHeaders()).first)
        // Pause and resume make the activity fetch the count again; with none unread, the icon is
        // replaced by something that is not a CountBadge.
        controller.pause().resume()
        waitUntil { item.icon !is CountBadge }
    }

    // J26: Community shows the server's survey nag; Answer opens that survey and removes the nag on
    // the server; on Journal the close button dismisses it there too.
    @Test
    fun surveyNagBar() {
        val main = signInMain().get()
        val bar = main.findViewById<View>(R.id.nag_bar)
        // The exact JSON body the API must return; the comparison is on strings, so field order
        // and spacing matter.
        val nag = """{"survey_nag":{"message":"How did this week go? Tell us in a short survey.","answer_button_label":"Answer","url":"surveys/1"}}"""
        select(main, R.id.community_menu_btn)
        // The nag is fetched after switching to Community, so its bar shows up asynchronously.
        waitUntil { bar.visibility == View.VISIBLE }
        assertEquals("How did this week go? Tell us in a short survey.", main.findViewById<TextView>(R.id.message).text.toString())
        val answer = main.findViewById<Button>(R.id.answer_btn)
        assertEquals("Answer", answer.text.toString())
        assertEquals(nag, http("GET", BASE + "api/survey_nag", headers = WebViewUtils.additionalHttpHeaders()).second)
        // Answer switches to SurveysFragment on the nag's url and asks the server to drop the nag;
        // the drop is polled for because it is asynchronous.
        answer.performClick()
        assertTrue(main.currentFragment is SurveysFragment)
        assertPage(webOf(main), BASE + "surveys/1", "Weekly check-in")
        waitUntil { http("GET", BASE + "api/survey_nag", headers = WebViewUtils.additionalHttpHeaders()).second == "{}" }
        assertEquals(View.GONE, bar.visibility)

        // Adds a new nag for user 1 so the bar returns on the next screen.
        StubServer.patch("""{"survey_nags":[{"user_id":1,"message":"Still there?","answer_button_label":"Go","url":"surveys/1"}]}""")
        select(main, R.id.journal_menu_btn)
        waitUntil { bar.visibility == View.VISIBLE }
        // Close hides the bar, removes the nag on the server and leaves the user on Journal.
        main.findViewById<View>(R.id.close_btn).performClick()
        waitUntil { bar.visibility == View.GONE }
        assertEquals("{}", http("GET", BASE + "api/survey_nag", headers = WebViewUtils.additionalHttpHeaders()).second)
        assertTrue(main.currentFragment is JournalFragment)
    }

    // J27: the help button opens the support screen with the signed-in user identified.
    @Test
    fun helpButtonOpensBeacon() {
        val main = signInMain().get()
        val help = main.findViewById<View>(R.id.help_fab)
        assertEquals(View.VISIBLE, help.visibility)
        help.performClick()
        // The click starts the support activity and sets Beacon's static id, email and ProgramName
        // attribute, which are read back directly.
        assertEquals(BeaconActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(listOf("beacon-patients", "patient@example.com", "Living Well"),
            listOf(Beacon.getBeaconId(), Beacon.getEmail(), Beacon.getAttributes()["ProgramName"]))
    }
    // J28: each deep-link route gives its native screen with the right extras; the main screen
    // opens the link it is started with, and the links to it open their screens.
    @Test
    fun deepLinks() {
        // The controller is kept for the newIntent step at the end.
        val controller = signInMain()
        val main = controller.get()
        // Renders DeepLink's intent as "<class after .activity.> key=value,..." with sorted keys,
        // and a User extra reduced to its email. For example, a meeting link gives
        // "meeting.MeetingActivity meeting_id=1". It returns null when fromURL gives no intent.
        fun route(url: String) = DeepLink.fromURL(url)?.let { intent ->
            val extras = intent.extras!!
            intent.component!!.className.substringAfter(".activity.") + extras.keySet().sorted().joinToString(",", " ") {
                "$it=" + extras.get(it).let { v -> if (v is User) v.email else v }
            }
        }
        // Common sorted extras of links that open WebViewActivity; it ends in a comma so title and
        // url can follow, title first because the keys are sorted.
        val web = "WebViewActivity authenticate=true,replaceSideMenuAndSupportBackButton=true,shouldSlideRight=false,"
        // Detail paths open their own activity, list paths open MainActivity with a fragment_type,
        // and an unknown path is expected to give null.
        val routes = mapOf("/posts/1" to web + "url=${BASE}posts/1", "/posts" to "MainActivity fragment_type=100",
            "/meetings/1" to "meeting.MeetingActivity meeting_id=1", "/profile/edit" to "profile.EditProfileActivity user=patient@example.com",
            "/conversations/1" to "ConversationActivity conversationId=1",
            "/content_modules/3" to "programme.WeeklyModuleActivity shouldSlideRight=true,weekly_module=3",
            "/content_modules" to "MainActivity fragment_type=1100", "/resources/1" to web + "title=Resources,url=${BASE}resources/1",
            "/journal" to web + "title=Journal,url=${BASE}journal", "/surveys/1" to web + "title=Surveys,url=${BASE}surveys/1",
            "/admin" to web + "title=Admin,url=${BASE}admin", "/diary" to "MainActivity fragment_type=400",
            "/help" to "MainActivity fragment_type=700", "/medical_records" to "MainActivity fragment_type=1200",
            "/notification_settings" to "MainActivity fragment_type=1300,shouldOpenOnNotificationSettings=true", "/nowhere" to null)
        // Links use the host without a port, while the web urls expected in the extras are built
        // on BASE.
        for ((path, screen) in routes) assertEquals(path, screen, route("http://localhost$path"))
        // A known path on another host is not treated as a deep link.
        assertNull(route("http://example.org/help"))

        // Links to MainActivity must open the matching fragment when launched.
        for ((path, screen) in listOf("/posts" to CommunityFragment::class, "/diary" to JournalFragment::class,
                "/help" to INeedHelpFragment::class, "/content_modules" to LivingWellFragment::class,
                "/medical_records" to MedicalRecordsFragment::class)) {
            assertTrue(path, screen.isInstance(launch<MainActivity>(DeepLink.fromURL("http://localhost$path")!!).currentFragment))
        }
        for (path in listOf("/posts/1", "/meetings/1", "/profile/edit", "/conversations/1", "/content_modules/3")) {
            // Links to other activities must start without finishing straight away.
            assertFalse(path, launch<Activity>(DeepLink.fromURL("http://localhost$path")!!).isFinishing)
        }
        // A url extra makes MainActivity open the link itself, which starts the meeting screen
        // with id 1.
        val linked = launch<MainActivity>(Intent(main, MainActivity::class.java).putExtra("url", "http://localhost/meetings/1"))
        assertEquals(1, nextStarted().getIntExtra("meeting_id", 0))
        // The link is used once: Profile then opens its own page.
        select(linked, R.id.profile_menu_btn)
        assertPage(webOf(linked), BASE + "profile", "Profile")

        // J78: a link to the main screen reaches the one on top as a new intent and opens its screen once.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.packageManager.getActivityInfo(main.componentName, 0).launchMode)
        // Pause, new intent, resume is the lifecycle order in which a single-top activity gets a
        // new intent.
        controller.pause().newIntent(DeepLink.fromURL("http://localhost/help")!!).resume()
        assertTrue(main.currentFragment is INeedHelpFragment)
        select(main, R.id.community_menu_btn)
        // A further resume must not reopen Help from the intent already handled, so Community
        // stays.
        controller.pause().resume()
        assertTrue(main.currentFragment is CommunityFragment)
    }
}
