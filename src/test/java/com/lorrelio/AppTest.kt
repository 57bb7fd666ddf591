package com.lorrelio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.manager.ProgrammeManager
import com.lorrelio.utils.UserSingleton
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

/**
 * Base of the app's tests: the backend stand-in runs (reseeded for each test), the app's
 * process-wide singletons start empty, and helpers wait for answers on the paused main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun freshApp() {
        StubServer.start()
        StubServer.reset()
        // Robolectric keeps statics between tests; these singletons hold the previous test's context.
        for (name in listOf("com.lorrelio.utils.UserSingleton", "com.lorrelio.network.RequestSingleton",
                "com.lorrelio.manager.NotificationManager", "com.lorrelio.utils.SettingsSingleton",
                "com.lorrelio.network.CookieSingleton", "com.lorrelio.utils.BottomNavigationVisibilitySingleton")) {
            Class.forName(name).declaredFields.filter { it.type.name == name && java.lang.reflect.Modifier.isStatic(it.modifiers) }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        ProgrammeManager.getInstance().clear()
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting")
    }

    /** Waits for the next activity the app starts and returns that intent. */
    fun nextStarted(seconds: Int = 15): Intent {
        var intent: Intent? = null
        // Permission requests go to the system, not to a screen of the app.
        waitUntil(seconds) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null && intent!!.action != "android.content.pm.action.REQUEST_PERMISSIONS"
        }
        return intent!!
    }

    /** Measures and lays out [view] on a phone screen 1080 px wide, [height] px high (or at most that, when not [exact]). */
    fun layOut(view: View, height: Int = 1920, exact: Boolean = true) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, if (exact) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    /** Forgets the screens started so far (permission requests, an earlier sign-in's). */
    fun drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
    }

    /** Grants (or denies) the storage, camera and microphone permissions the main screen asks for. */
    fun grantPermissions(grant: Boolean = true) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (grant) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
    }

    /** Fills in the login screen and taps its button as a user would; returns the screen's controller. */
    fun login(email: String, password: String): ActivityController<LoginActivity> {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<EditText>(R.id.emailEdit).setText(email)
        login.findViewById<EditText>(R.id.passwordEdit).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        return controller
    }

    /** Signs in through the login screen and returns the intent of the screen the app opens next. */
    fun signInNext(email: String = "patient@example.com", password: String = "password1"): Intent {
        val controller = login(email, password)
        val next = nextStarted()
        // The app's next screen clears the task, which ends the login screen.
        controller.pause().stop().destroy()
        return next
    }

    /** Signs in through the login screen as a user would and returns the screen the app opens next. */
    fun <T : Activity> signIn(email: String = "patient@example.com", password: String = "password1"): T =
        launch(signInNext(email, password))

    /**
     * Signs in through the login screen and builds the main screen the app starts once the user's
     * features have arrived (as on a device, where they come before the screen is drawn).
     */
    fun signInMain(email: String = "patient@example.com", password: String = "password1", grant: Boolean = true): ActivityController<MainActivity> {
        waitUntil { true }
        drainStarted()
        grantPermissions(grant)
        login(email, password)
        // A late 401 to a request of the previous test (its session is gone) may open Login first.
        var intent = nextStarted()
        while (intent.component?.className != MainActivity::class.java.name) intent = nextStarted()
        waitUntil { ProgrammeManager.getInstance().features != null }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Launches the activity an intent names, as Android would. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        assertNotNull(activity)
        return activity
    }

    /** Taps a bottom-bar tab, or a drawer item when there is no such tab. */
    fun select(main: MainActivity, id: Int) {
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        if (bottom.menu.findItem(id) != null) bottom.findViewById<View>(id).performClick()
        else main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(id, 0)
    }

    /** The web view of the screen the main screen shows. */
    fun webOf(main: MainActivity): WebView = main.currentFragment!!.requireView().findViewById(R.id.web_view)

    /** Asserts the web view was handed url, signed or not, and that the stand-in serves it for those headers. */
    fun assertPage(web: WebView, url: String, title: String, signed: Boolean = true) {
        val headers = shadowOf(web).lastAdditionalHttpHeaders
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals(signed, headers.containsKey("Authentication"))
        assertEquals(200 to true, http("GET", url, headers = headers).let { it.first to it.second.contains("<h1>$title</h1>") })
    }

    /** Sends a request to the backend stand-in ([url] may be relative to its base); returns the status and body. */
    fun http(method: String, url: String, body: String? = null, headers: Map<String, String> = mapOf()): Pair<Int, String> {
        val c = URL(URL(StubServer.BASE), url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) c.setRequestProperty("Content-Type", "application/json")
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = c.responseCode
        return status to ((if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
    }

    /** Signs in over HTTP, as another device of the user would; returns the session's token and secret. */
    fun session(email: String = "patient@example.com", password: String = "password1"): Pair<String, String> {
        val o = JsonParser.parseString(http("POST", "api/session", """{"email":"$email","password":"$password"}""").second).asJsonObject
        return o["token"].asString to o["secret"].asString
    }

    /** The token and secret of the user signed in to the app. */
    fun appSession() = UserSingleton.getInstance().accessToken!!.let { it.token to it.secret }

    /** A request signed as the app signs its own: Authentication "<token> base64(sha256(secret + timestamp))" and Access-Timestamp. */
    fun signed(method: String, path: String, body: String? = null, session: Pair<String, String> = appSession()): Pair<Int, String> {
        val timestamp = System.currentTimeMillis().toString()
        val signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((session.second + timestamp).toByteArray()))
        return http(method, path, body, mapOf("Authentication" to "${session.first} $signature", "Access-Timestamp" to timestamp))
    }

    /** The JSON object a signed request is answered with; the request must succeed. */
    fun api(method: String, path: String, body: String? = null, session: Pair<String, String> = appSession()): JsonObject {
        val (status, text) = signed(method, path, body, session)
        assertEquals(200, status)
        return JsonParser.parseString(text).asJsonObject
    }
}
