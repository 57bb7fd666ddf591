package com.lorrelio.programme

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.lorrelio.AppTest
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.programme.ProgrammeOverviewActivity
import com.lorrelio.activity.programme.WeeklyModuleActivity
import com.lorrelio.fragment.LivingWellFragment
import com.lorrelio.view.programme.WeeklyModuleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

class ProgrammeTest : AppTest() {

    private fun rows(activity: Activity): List<WeeklyModuleView> {
        val layout = activity.findViewById<ViewGroup>(R.id.weekly_modules_layout)
        return (0 until layout.childCount).map { layout.getChildAt(it) as WeeklyModuleView }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun noActivityStarted() = assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

    /** Signs in as the patient, who has granted the permissions the main screen asks for. */
    private fun signedIn(): MainActivity {
        grantPermissions()
        return signIn()
    }

    /** Signs in as the patient (programme week 3) and taps the programme tab. */
    private fun openProgrammeTab(): MainActivity {
        val main = signedIn()
        main.findViewById<View>(R.id.programme_menu_btn).performClick()
        waitUntil { main.currentFragment is LivingWellFragment }
        return main
    }

    /** The URL the module screen's WebView loaded, after checking the server serves it with the headers sent. */
    private fun loadedPage(screen: WeeklyModuleActivity, status: Int = 200): Pair<String, String> {
        val shadow = shadowOf(screen.findViewById<WebView>(R.id.content))
        val url = shadow.lastLoadedUrl
        val c = URL(url).openConnection() as HttpURLConnection
        shadow.lastAdditionalHttpHeaders.forEach { (k, v) -> c.setRequestProperty(k, v) }
        assertEquals(status, c.responseCode)
        val body = (if (status < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return url to body
    }

    // J34: the programme tab lists the modules loaded at sign-in; locked ones are dimmed and do nothing.
    @Test
    fun moduleListShowsModulesAndOpensUnlockedOnes() {
        val main = openProgrammeTab()
        assertEquals("Twelve weeks of short modules, one step at a time.", main.findViewById<TextView>(R.id.title).text.toString())
        val rows = rows(main)
        assertEquals(listOf("Week 1", "Week 2", "Weeks 3-4", "Weeks 5-12"), rows.map { text(it, R.id.module_title) })
        assertEquals(listOf("1", "2", "3-4", "5-12"), rows.map { text(it, R.id.module_weeks) })
        val locked = rows[3]
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.module_right_lock).visibility)
        assertEquals(0.5f, locked.findViewById<View>(R.id.module_title).alpha)
        locked.performClick()
        noActivityStarted()
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.module_right_lock).visibility)
        rows[1].performClick()
        val started = nextStarted()
        assertEquals(WeeklyModuleActivity::class.java.name, started.component!!.className)
        assertEquals(2, started.getIntExtra("weekly_module", -1))
    }

    // J35: the module screen loads the module's content page with the signed headers.
    @Test
    fun moduleScreenLoadsContentPage() {
        rows(openProgrammeTab())[2].performClick()
        val (url, body) = loadedPage(launch(nextStarted()))
        assertEquals("http://localhost:8089/weekly_modules/3/content", url)
        assertTrue(body.contains("Find an activity you enjoy."))
    }

    // J35 (deep link, H23): a content-modules link names a module id; the screen opens that module,
    // here module 4, whose start week is 5 and which the server keeps locked for a week-3 patient.
    @Test
    fun contentModuleLinkOpensModuleById() {
        signedIn()
        val link = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("url", "http://localhost:8089/content_modules/4")
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val started = nextStarted()
        assertEquals(WeeklyModuleActivity::class.java.name, started.component!!.className)
        val (url, body) = loadedPage(launch(started), 403)
        assertEquals("http://localhost:8089/weekly_modules/4/content", url)
        assertTrue(body.contains("This module unlocks in week 5."))
    }

    // J36: the overview button on a module row opens the overview, which lists the modules again
    // and opens only the unlocked ones.
    @Test
    fun overviewListsModulesAndOpensUnlockedOnes() {
        val main = openProgrammeTab()
        rows(main)[0].findViewById<View>(R.id.programme_overview_btn).performClick()
        val overview = launch<ProgrammeOverviewActivity>(nextStarted())
        val rows = rows(overview)
        assertEquals(listOf("Getting started", "Sleep", "Moving more", "Keeping it going"), rows.map { text(it, R.id.module_subtitle) })
        rows[3].performClick()
        noActivityStarted()
        rows[0].performClick()
        val (url, _) = loadedPage(launch(nextStarted()))
        assertEquals("http://localhost:8089/weekly_modules/1/content", url)
    }

    // Module look-up by week: an end week or a week inside finds its module; a week no module has falls back to the
    // first module.
    @Test
    fun moduleLookUpByWeek() {
        signedIn()
        fun open(week: Int, status: Int = 200) = loadedPage(Robolectric.buildActivity(WeeklyModuleActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WeeklyModuleActivity::class.java).putExtra("weekly_module", week)).setup().get(), status).first
        assertEquals("http://localhost:8089/weekly_modules/3/content", open(4))
        assertEquals("http://localhost:8089/weekly_modules/4/content", open(8, 403))
        assertEquals("http://localhost:8089/weekly_modules/1/content", open(99))
    }
}
