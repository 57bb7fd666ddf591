/*
 * Robolectric tests of the app's web screens: the signed web tabs, pull-to-refresh, page history
 * with Back and the bottom bar, link routing from pages, WebViewActivity extras, the file chooser
 * with cropping, and the native screens that open web pages. Each test signs in, reaches a WebView
 * through a tab or a launched activity, and calls the WebView's client, chrome client or download
 * listener directly through Robolectric shadows, because no real page runs. The private helpers
 * build the arguments those callbacks need: request for a main-frame GET, imageChooser for an
 * image pick, and find, which locates a view of a given type in a hierarchy.
 */
package com.lorrelio.main

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.lorrelio.AppTest
import com.lorrelio.R
import com.lorrelio.activity.AcknowledgmentsActivity
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.WebViewActivity
import com.lorrelio.activity.profile.PublicProfileActivity
import com.lorrelio.activity.resource.ResourceDetailActivity
import com.lorrelio.adapter.PatientsAdapter
import com.lorrelio.fragment.CommunityFragment
import com.lorrelio.fragment.HomeFragment
import com.lorrelio.fragment.SettingsFragment
import com.lorrelio.model.Patient
import com.lorrelio.utils.DeepLink
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Root of every expected page address; paths are appended without a leading slash.
 */
private const val BASE = "http://localhost:8089/"

/**
 * A minimal main-frame GET request with a user gesture, so shouldOverrideUrlLoading can be called
 * with any URL; only the URL varies.
 */
private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

private val imageChooser = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
}

/**
 * Depth-first search that checks the view itself before its children, in child index order, and
 * returns the first match or null.
 */
private fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
    else -> null
}

class WebScreensTest : AppTest() {

    // J29, J30, J31, J37, J38, J40, J41: each web tab loads its page from the stand-in with the
    // signed headers and Accept: text/html.
    @Test
    fun webTabsLoadSignedPages() {
        val main = signInMain().get()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        waitUntil { main.findViewById<NavigationView>(R.id.left_drawer).menu.findItem(R.id.surveys_menu_btn).isVisible }
        for ((id, path, title) in listOf(Triple(R.id.home_menu_btn, "home", "Home"), Triple(R.id.community_menu_btn, "posts", "Community"),
                Triple(R.id.journal_menu_btn, "journal", "Journal"), Triple(R.id.i_need_help_menu_btn, "help", "Help"),
                Triple(R.id.resources_menu_btn, "resources", "Resources"),
                Triple(R.id.resources_favorites_menu_btn, "resources/favorites", "Favourite resources"),
                Triple(R.id.surveys_menu_btn, "surveys", "Surveys"), Triple(R.id.profile_menu_btn, "profile", "Profile"))) {
            select(main, id)
            // The Accept header comes from the shadow's last extra headers; assertPage checks the
            // URL, title and, by default, signing.
            assertEquals("text/html", shadowOf(webOf(main)).lastAdditionalHttpHeaders["Accept"])
            assertPage(webOf(main), BASE + path, title)
        }
    }

    // J30: pulling the newsfeed down runs its refresh script in the page instead of reloading.
    @Test
    fun newsfeedPullToRefresh() {
        val main = signInMain().get()
        select(main, R.id.community_menu_btn)
        val swipe = main.currentFragment!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // by reflection and onRefresh is called to simulate a pull.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (refresh as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Compared verbatim, so any change to the script text fails the test.
        assertEquals("(function() { window.dispatchEvent(refreshCommunityEvent); })();", shadowOf(webOf(main)).lastEvaluatedJavascript)
        // The spinner is turned off at once instead of waiting for a reload.
        assertFalse(swipe.isRefreshing)
    }

    // J29-J41: while a web tab has page history the bottom bar hides and Back walks the history;
    // the newsfeed keeps its bar and leaves Back alone.
    @Test
    fun webHistoryDrivesBackAndBottomBar() {
        val main = signInMain().get()
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Journal walks its page history, while Community keeps its bar and leaves Back alone.
        for (tab in listOf(R.id.journal_menu_btn, R.id.community_menu_btn)) {
            select(main, tab)
            val web = webOf(main)
            val client = shadowOf(web).webViewClient
            // Two entries give the WebView something to go back to; doUpdateVisitedHistory is the
            // callback the app reacts to.
            shadowOf(web).pushEntryToHistory(BASE + "journal")
            shadowOf(web).pushEntryToHistory(BASE + "posts/1")
            client.doUpdateVisitedHistory(web, BASE + "posts/1", false)
            val walks = tab == R.id.journal_menu_btn
            assertEquals(if (walks) View.GONE else View.VISIBLE, bottom.visibility)
            main.onBackPressed()
            // goBackInvocations is 1 when Back walked the history and 0 when the activity handled
            // Back itself.
            assertEquals(if (walks) 1 else 0, shadowOf(web).goBackInvocations)
            // Reporting the first page again brings the bar back in both tabs.
            client.doUpdateVisitedHistory(web, BASE + "journal", false)
            assertEquals(View.VISIBLE, bottom.visibility)
        }
    }

    // J39: a resource link in a page opens ResourceDetailActivity, which loads that resource signed
    // and reloads it on resume.
    @Test
    fun resourceLinkOpensDetail() {
        val main = signInMain().get()
        select(main, R.id.resources_menu_btn)
        val web = webOf(main)
        // true means the app handled the link itself and the WebView does not load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(BASE + "resources/1")))
        val detail = launch<ResourceDetailActivity>(nextStarted())
        val page = detail.findViewById<WebView>(R.id.content)
        assertPage(page, BASE + "resources/1", "Sleep well")
        assertEquals("Resources", detail.supportActionBar!!.title)
        // Reaching resume during launch causes exactly one reload of the loaded resource.
        assertEquals(1, shadowOf(page).reloadInvocations)
    }

    // J45: a row of PatientsAdapter opens PublicProfileActivity, which shows users/{id} signed.
    @Test
    fun publicProfile() {
        val main = signInMain("coach@example.com", "password3").get()
        // Built with Gson from JSON so the fields are set as a server response would set them.
        val patient = Gson().fromJson("""{"id":1,"username":"pat","first_name":"Pat","last_name":"Patient","has_onboarded":true}""",
            Patient::class.java)
        val adapter = PatientsAdapter(listOf(patient))
        // Uses a throwaway FrameLayout as the parent and binds position 0, then clicks the bound
        // row.
        val row = adapter.onCreateViewHolder(FrameLayout(main), 0).also { adapter.onBindViewHolder(it, 0) }.itemView
        row.performClick()
        val profile = launch<PublicProfileActivity>(nextStarted())
        assertPage(profile.findViewById(R.id.content), BASE + "users/1", "Pat Patient")
    }

    // J47: Settings opens notification settings signed and reaching the profile page closes it; a
    // notification-settings link opens it at once.
    @Test
    fun notificationSettings() {
        val main = signInMain().get()
        select(main, R.id.settings_menu_btn)
        main.currentFragment!!.requireView().findViewById<View>(R.id.notification_settings_btn).performClick()
        val settings = launch<WebViewActivity>(nextStarted())
        val web = settings.findViewById<WebView>(R.id.content)
        assertPage(web, BASE + "notification_settings", "Notification settings")
        assertFalse(settings.isFinishing)
        // Reaching the profile page is handled by the client and finishes the settings activity.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(BASE + "profile")))
        assertTrue(settings.isFinishing)

        // The link opens Settings in MainActivity and straight away starts the signed
        // notification-settings page.
        assertTrue(launch<MainActivity>(DeepLink.fromURL("http://localhost/notification_settings")!!).currentFragment is SettingsFragment)
        assertEquals(BASE + "notification_settings", nextStarted().getStringExtra("url"))
    }

    // J50: About > Acknowledgements lists the libraries, and a row opens that library's licence dialog.
    @Test
    fun acknowledgements() {
        val main = signInMain().get()
        select(main, R.id.about_menu_btn)
        main.currentFragment!!.requireView().findViewById<View>(R.id.acknowledgments_btn).performClick()
        val list = launch<AcknowledgmentsActivity>(nextStarted()).findViewById<RecyclerView>(R.id.recycler)
        // The list has 20 entries, and the first row must be the image-cropper library.
        assertEquals(20, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Android Image Cropper", row.findViewById<TextView>(R.id.name).text.toString())
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The licence is shown in a WebView inside the dialog, found by type and loaded through
        // loadDataWithBaseURL, whose data is checked.
        val html = shadowOf(find(dialog.window!!.decorView, WebView::class.java)).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Android Image Cropper") && html.contains("Apache License"))
    }

    // J51, J52: About opens the terms, community guidelines, privacy policy and more-about pages,
    // unsigned, each served by the stand-in.
    @Test
    fun aboutPages() {
        val main = signInMain().get()
        select(main, R.id.about_menu_btn)
        val about = main.currentFragment!!.requireView()
        for ((button, path, title) in listOf(Triple(R.id.terms_and_conditions_btn, "terms", "Terms and conditions"),
                Triple(R.id.community_guidelines_btn, "community_guide", "Community guidelines"),
                Triple(R.id.privacy_policy_btn, "privacy", "Privacy policy"), Triple(R.id.more_about_btn, "about", "About this app"))) {
            about.findViewById<View>(button).performClick()
            // signed = false: these pages are loaded without the app's signed headers.
            assertPage(launch<WebViewActivity>(nextStarted()).findViewById(R.id.content), BASE + path, title, signed = false)
        }
    }

    // J76: WebViewActivity honours its extras: signed or not, a fixed or the page's title, and Back
    // through the page history only when asked to.
    @Test
    fun webViewActivityExtras() {
        signInMain().get()
        // The journal deep link opens WebViewActivity signed, with a fixed title and
        // history-walking Back.
        val journal = launch<WebViewActivity>(DeepLink.fromURL("http://localhost/journal")!!)
        val web = journal.findViewById<WebView>(R.id.content)
        assertPage(web, BASE + "journal", "Journal")
        assertEquals("Journal", journal.supportActionBar!!.title)
        // With only a url extra the page is unsigned, and its title comes from the page once it
        // has finished loading.
        val plain = launch<WebViewActivity>(Intent(journal, WebViewActivity::class.java).putExtra("url", BASE + "terms"))
        val plainWeb = plain.findViewById<WebView>(R.id.content)
        assertPage(plainWeb, BASE + "terms", "Terms and conditions", signed = false)
        shadowOf(plainWeb).webViewClient.onPageFinished(plainWeb, BASE + "terms")
        assertEquals(plainWeb.title, plain.title)
        assertEquals(plain.title, plain.supportActionBar!!.title)
        for ((activity, page) in listOf(journal to web, plain to plainWeb)) {
            shadowOf(page).pushEntryToHistory(BASE + "journal")
            shadowOf(page).pushEntryToHistory(BASE + "journal/1")
            // Only the journal activity walks history on Back; the plain one finishes although it
            // has history.
            activity.onBackPressed()
            assertEquals(activity == journal, !activity.isFinishing)
        }
        // After one step back nothing is left to walk, so a second Back finishes the journal
        // activity.
        journal.onBackPressed()
        assertTrue(journal.isFinishing)
    }

    // J77: a web form's file chooser picks an image, crops it through the cropper and hands the
    // cropped image back to the page, in a WebViewActivity and in a web tab; a cancelled pick, or one whose
    // storage permission is refused, answers null.
    @Test
    fun fileChooserCropsImage() {
        val main = signInMain().get()
        val image = File(main.cacheDir, "photo.png")
        // A 40×20 PNG is written to the cache so the cropped result can be checked by its size.
        image.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val page = launch<WebViewActivity>(Intent(main, WebViewActivity::class.java).putExtra("url", BASE + "onboarding")
            .putExtra("authenticate", true))
        // The same three picks run in a WebViewActivity and in MainActivity's web tab.
        for (host in listOf(page, main)) {
            val web = if (host is MainActivity) webOf(host) else host.findViewById(R.id.content)
            var answered = false
            // The callback records whether null was delivered; true from onShowFileChooser means
            // the app has taken on answering it.
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answered = it == null }, imageChooser))
            val cancelled = shadowOf(host).nextStartedActivityForResult
            shadowOf(host).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
            assertTrue(answered)
            answered = false
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answered = it == null }, imageChooser))
            val unreadable = shadowOf(host).nextStartedActivityForResult
            // The picked file does not exist in the cache.
            shadowOf(host).receiveResult(unreadable.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(main.cacheDir, "elsewhere.png"))))
            val refused = intArrayOf(PackageManager.PERMISSION_DENIED)
            val read = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            // In MainActivity the fragment receives the permission result, while WebViewActivity
            // receives it itself; either refusal must answer null.
            if (host is MainActivity) host.currentFragment!!.onRequestPermissionsResult(CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE, read, refused)
            else host.onRequestPermissionsResult(CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE, read, refused)
            assertTrue(answered)
            var chosen: Array<Uri>? = null
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { chosen = it }, imageChooser))
            val pick = shadowOf(host).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // A real pick leads to a crop request; the cropper is run with that intent and its
            // result is passed back to the host.
            shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            val crop = shadowOf(host).nextStartedActivityForResult
            val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
            shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
            val cropped = BitmapFactory.decodeFile(chosen!!.single().path)
            // The crop area is left unchanged, so the image handed to the page keeps its 40×20
            // size.
            assertEquals(40 to 20, cropped.width to cropped.height)
        }
    }

    // J78: links in pages go where MelonWebViewClient says: PDFs download, mailto and tel go to their
    // apps, outside links to the browser, server web routes stay in the page (device pages clear its
    // history), deep links open native screens, section pages switch the tab, goback_to_mobile goes back.
    @Test
    fun pageLinksRoute() {
        val main = signInMain().get()
        val web = webOf(main)
        val client = shadowOf(web).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        val pdf = BASE + "files/resources/sleep-guide.pdf"
        // A PDF link is handled by loading it into the WebView, and its download listener then
        // queues it with DownloadManager, which holds exactly one download.
        assertTrue(open(pdf))
        assertEquals(pdf, shadowOf(web).lastLoadedUrl)
        shadowOf(web).downloadListener.onDownloadStart(pdf, "agent", "attachment", "application/pdf", 100)
        val downloads = main.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
        assertTrue(downloads.count == 1 && downloads.moveToFirst())
        assertEquals(pdf, downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI)))
        assertTrue(http("GET", pdf).second.startsWith("%PDF"))

        assertTrue(open("mailto:casey@example.com"))
        // mailto is wrapped in a chooser, and the inner ACTION_SEND intent carries the address in
        // EXTRA_EMAIL.
        val mail = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to listOf("casey@example.com"), mail.action to mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(open("tel:0800123456"))
        assertEquals(Intent.ACTION_DIAL to "tel:0800123456", nextStarted().let { it.action to it.dataString })
        assertTrue(open("https://example.org/page"))
        assertEquals(Intent.ACTION_VIEW to "https://example.org/page", nextStarted().let { it.action to it.dataString })

        // Server web routes are loaded by the app into the same WebView and reported as handled.
        assertTrue(open(BASE + "journal"))
        assertPage(web, BASE + "journal", "Journal")
        // A device page is left for the WebView to load, and its history is cleared once the page
        // finishes, without starting any activity.
        assertFalse(open(BASE + "devices/device_connected"))
        client.onPageFinished(web, BASE + "devices/device_connected")
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        assertNull(shadowOf(main).nextStartedActivity)
        // A deep-link route is not loaded in the page but starts MainActivity with the help
        // fragment_type.
        assertFalse(open(BASE + "help"))
        assertEquals(700, nextStarted().getIntExtra("fragment_type", 0))

        // An address that a strict parser refuses, or one without a path, switches nothing.
        client.onPageStarted(web, BASE + "journal entries", null)
        client.onPageStarted(web, "mailto:casey@example.com", null)
        assertTrue(main.currentFragment is HomeFragment)
        client.onPageStarted(web, BASE + "posts", null)
        assertTrue(main.currentFragment is CommunityFragment)
        val surveys = launch<WebViewActivity>(DeepLink.fromURL("http://localhost/surveys")!!)
        val surveysWeb = surveys.findViewById<WebView>(R.id.content)
        // A visited URL carrying goback_to_mobile finishes the web activity.
        shadowOf(surveysWeb).webViewClient.doUpdateVisitedHistory(surveysWeb, BASE + "surveys?goback_to_mobile=1", false)
        assertTrue(surveys.isFinishing)
    }
}
