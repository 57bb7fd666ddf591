package com.lorrelio.onboarding

import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.error.VolleyError
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.helpscout.beacon.Beacon
import com.lorrelio.AppTest
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.activity.onboarding.OnBoardActivity
import com.lorrelio.activity.onboarding.SplashActivity
import com.lorrelio.activity.onboarding.UpdateRequiredActivity
import com.lorrelio.activity.onboarding.WebBeginSignUp
import com.lorrelio.activity.profile.ForgotPasswordActivity
import com.lorrelio.activity.profile.TermsConditionsReacceptActivity
import com.lorrelio.manager.NotificationManager
import com.lorrelio.manager.ProgrammeManager
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ActivityLifeCycleManager
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.SettingsSingleton
import com.lorrelio.utils.UserSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone

class SessionTest : AppTest() {

    private val base = StubServer.BASE
    private val app get() = RuntimeEnvironment.getApplication()

    // J01: the process starts with the application class, its lifecycle callbacks and the NOTIFICATION_DELETE receiver.
    @Test
    fun appStartRegistersCallbacksAndReceiver() {
        assertTrue(app is LorreLioApplication)
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent("com.lorrelio.NOTIFICATION_DELETE")))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(splash, ActivityLifeCycleManager.currentActivity)
    }

    // J02: with no saved account, Splash opens Login.
    @Test
    fun splashWithoutAccountOpensLogin() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    // J02: a saved account is checked with the server and the user lands on Main without signing in.
    @Test
    fun splashWithSavedAccountRestoresSession() {
        signIn<MainActivity>()
        UserSingleton.getInstance().apply { user = null; accessToken = null }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, nextScreen())
        assertEquals("patient@example.com", UserSingleton.getInstance().user?.email)
    }

    // J02: a saved token the server refuses (401) leads to Login; a server that can't be reached drops the saved
    // account and leads to Login too, rather than leaving the user on Splash; so does an account whose token
    // the account manager fails to give.
    @Test
    fun splashWithFailingSessionCheckOpensLogin() {
        signIn<MainActivity>()
        StubServer.reset()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, nextScreen())
        splash.pause()

        signIn<MainActivity>()
        fetch("stub/unavailable")
        val unreachable = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, nextScreen())
        waitUntil { AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).isEmpty() }
        unreachable.pause()

        StubServer.reset()
        signIn<MainActivity>()
        drainStarted()
        val accounts = AccountManager.get(app)
        val type = app.getString(R.string.account_type)
        accounts.invalidateAuthToken(type, accounts.peekAuthToken(accounts.getAccountsByType(type).last(), "Full access"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    // J03: Splash reads the server's settings in the background (the seed carries no Mixpanel token).
    @Test
    fun splashReadsSettings() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitUntil { SettingsSingleton.getInstance().regions.isNotEmpty() }
        assertEquals(listOf("North 1", "North 2"), SettingsSingleton.getInstance().getDistricts("North"))
    }

    // J04: the patient and a staff member sign in and reach Main.
    @Test
    fun loginReachesMain() {
        assertTrue(signIn<MainActivity>() is MainActivity)
        assertEquals(MainActivity::class.java.name, signInIntent("coach@example.com", "password3").component!!.className)
        assertEquals("coach@example.com", UserSingleton.getInstance().user?.email)
    }

    // J04: a wrong password shows the server's error on the field; an empty or malformed field is flagged and
    // nothing is sent.
    @Test
    fun loginErrors() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = login.findViewById<EditText>(R.id.emailEdit)
        val password = login.findViewById<EditText>(R.id.passwordEdit)
        val passwordInput = login.findViewById<TextInputLayout>(R.id.passwordInput)
        email.setText("patient@example.com")
        password.setText("wrong")
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitUntil { passwordInput.error != null }
        assertEquals("Email or password is invalid", passwordInput.error)
        assertEquals("", password.text.toString())

        login.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals(login.getString(R.string.error_field_required), passwordInput.error)
        email.setText("patient.example.com")
        password.setText("password1")
        login.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals(login.getString(R.string.error_invalid_email), login.findViewById<TextInputLayout>(R.id.emailInput).error)
        Thread.sleep(500)
        waitUntil { true }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(passwordInput.error)
    }

    // J05: after sign-in the account is stored, the time zone synced, the device token sent, the managers loaded
    // and Help Scout identified.
    @Test
    fun bootstrapAfterSignIn() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            signIn<MainActivity>()
            val account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).single()
            assertEquals("patient@example.com", account.name)
            assertEquals(UserSingleton.getInstance().accessToken?.token, AccountManager.get(app).getUserData(account, "token"))
            waitUntil { ProgrammeManager.getInstance().features != null && NotificationManager.getInstance(app).notifications != null }
            assertNotNull(ProgrammeManager.getInstance().programme)
            assertNotNull(ProgrammeManager.getInstance().communityManagers)
            assertEquals("beacon-patients", Beacon.getBeaconId())
            assertEquals("patient@example.com", Beacon.getEmail())
            waitUntil { JsonParser.parseString(fetch("stub/sessions")).asJsonArray.any { it.asJsonObject.get("device_token")?.isJsonNull == false } }
            waitUntil { currentUser("patient@example.com", "password1").get("time_zone_offset").asDouble == 5.5 }
            assertEquals("Asia/Kolkata", currentUser("patient@example.com", "password1").get("time_zone").asString)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    // J06: "Forgot password" opens the server's reset page.
    @Test
    fun forgotPasswordOpensWebPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.forgotPassword).performClick()
        val page = launch<ForgotPasswordActivity>(nextStarted())
        assertEquals(base + "users/password/new", shadowOf(page.findViewById<WebView>(R.id.content)).lastLoadedUrl)
        assertTrue(fetch("users/password/new").contains("Forgot your password?"))
    }

    // J07: the sign-up link opens the server's sign-up page.
    @Test
    fun signUpOpensWebPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val text = login.findViewById<TextView>(R.id.signUp)
        (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java).single().onClick(text)
        val page = launch<WebBeginSignUp>(nextStarted())
        assertEquals(base + "users/sign_up", shadowOf(page.findViewById<WebView>(R.id.content)).lastLoadedUrl)
    }

    // J08: the app link of a finished web sign-up signs the new user in and routes them to onboarding.
    @Test
    fun signedUpAppLinkSignsIn() {
        val link = post("users/sign_up", "name=Sam&username=sam&email=sam%40example.com&password=password9&password_confirmation=password9")
        assertTrue(link.startsWith("melonapp://localhost/signed_up?token="))
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        assertEquals(OnBoardActivity::class.java.name, nextScreen())
        assertEquals("sam@example.com", UserSingleton.getInstance().user?.email)
        assertEquals("sam@example.com", AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).single().name)
    }

    // J09 (and J05's routing of a user who has not onboarded): the onboarding page loads signed, and leaving it for
    // the journal hands over to Main.
    @Test
    fun onboardingHandsOverToMain() {
        val onboard = signIn<OnBoardActivity>("newcomer@example.com", "password2")
        val web = onboard.findViewById<WebView>(R.id.content)
        assertEquals(base + "onboarding", shadowOf(web).lastLoadedUrl)
        assertNotNull(shadowOf(web).lastAdditionalHttpHeaders["Authentication"])
        shadowOf(web).webViewClient.onPageStarted(web, base + "journal", null)
        assertEquals(MainActivity::class.java.name, nextScreen())
    }

    // J10: accepting the new terms reaches the server and opens Main.
    @Test
    fun acceptTermsOpensMain() {
        StubServer.patch("""{"users":{"1":{"accepted_current_terms":false}}}""")
        val terms = signIn<TermsConditionsReacceptActivity>()
        terms.findViewById<Button>(R.id.acceptButton).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen())
        waitUntil { currentUser("patient@example.com", "password1").get("accepted_current_terms").asBoolean }
    }

    // J11: declining the new terms, once confirmed, logs out.
    @Test
    fun declineTermsLogsOut() {
        StubServer.patch("""{"users":{"1":{"accepted_current_terms":false}}}""")
        val terms = signIn<TermsConditionsReacceptActivity>()
        val token = UserSingleton.getInstance().accessToken!!
        terms.findViewById<Button>(R.id.dontAcceptButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertEquals(401, signed("GET", "api/current_user", session = token.token to token.secret).first)
        waitUntil { AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).isEmpty() }
    }

    // J12: logging out from the drawer ends the server session, removes the account and opens Login.
    @Test
    fun logoutFromDrawer() {
        val main = signIn<MainActivity>()
        val token = UserSingleton.getInstance().accessToken!!
        main.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(GravityCompat.START)
        main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(R.id.logout_menu_btn, 0)
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertEquals(401, signed("GET", "api/current_user", session = token.token to token.secret).first)
        waitUntil { AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).isEmpty() }
        waitUntil { UserSingleton.getInstance().user == null && UserSingleton.getInstance().accessToken == null }
    }

    // J13: a 422 with an url opens the update screen on that url.
    @Test
    fun versionTooLowOpensUpdateRequired() {
        StubServer.setMinimumVersion("4.0.0")
        val next = signInIntent("patient@example.com", "password1")
        assertEquals(UpdateRequiredActivity::class.java.name, next.component!!.className)
        val update = launch<UpdateRequiredActivity>(next)
        assertEquals(base + "update", shadowOf(update.findViewById<WebView>(R.id.content)).lastLoadedUrl)
        assertEquals(200, http("GET", "update").first)
    }

    // J13, J14 error paths: a 422 whose body holds no url reaches the caller's error callback; an error body of
    // another shape than {"errors":{"field":["message"]}} gives the general message.
    @Test
    fun errorBodiesOfOtherShapes() {
        for (body in listOf("Update needed", "[1]", """{"url":null}""")) {
            var failed: VolleyError? = null
            AsyncRequest(Request.Method.GET, base + "api/settings", null, {}, { failed = it })
                .deliverError(VolleyError(NetworkResponse(422, body.toByteArray(), mapOf())))
            assertEquals(body, 422, failed?.networkResponse?.statusCode)
        }
        for (body in listOf("""{"errors":["is invalid"]}""", "[1]", "5", """{"errors":{"email":"is taken"}}""")) {
            assertEquals(body, app.getString(R.string.oops),
                ErrorMessageUtils.getErrorMessage(VolleyError(NetworkResponse(422, body.toByteArray(), mapOf()))))
        }
    }

    // J05, J14: a signed request keeps its own signature when an unsigned one is queued after it, and is answered.
    @Test
    fun queuedRequestKeepsItsSignature() {
        signIn<MainActivity>()
        var answered = false
        val signed = AsyncRequest(Request.Method.GET, base + "api/current_user", null, { answered = true }, {})
        RequestSingleton.getInstance(app).addToRequestQueue(signed)
        RequestSingleton.getInstance(app).addToRequestQueue(AsyncRequest(Request.Method.GET, base + "api/settings", null, {}, {}), null)
        assertTrue(signed.headers.containsKey("Authentication"))
        waitUntil { answered }
    }

    // J14: a 401 on a signed request opens Login with the e-mail filled in.
    @Test
    fun unauthorisedRequestOpensLogin() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, signInIntent("patient@example.com", "password1")).setup()
        StubServer.reset()
        controller.pause().resume()
        val next = nextScreenIntent()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = launch<LoginActivity>(next)
        assertEquals("patient@example.com", login.findViewById<EditText>(R.id.emailEdit).text.toString())
    }

    // ---- helpers ----

    /** The next screen the app starts (permission requests skipped). */
    private fun nextScreenIntent(): Intent {
        while (true) nextStarted().takeIf { it.component != null }?.let { return it }
    }

    private fun nextScreen() = nextScreenIntent().component!!.className

    /** Signs in on the login screen and returns the intent the app starts. */
    private fun signInIntent(email: String, password: String): Intent {
        login(email, password)
        return nextScreenIntent()
    }

    private fun currentUser(email: String, password: String): JsonObject {
        val o = JsonParser.parseString(signed("GET", "api/current_user", session = session(email, password)).second).asJsonObject
        return o.getAsJsonObject("current_user") ?: o.getAsJsonObject("user") ?: o
    }

    private fun fetch(path: String) = http("GET", path).second

    /** Posts a form and returns the Location the server redirects to. */
    private fun post(path: String, form: String): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form.toByteArray()) }
        c.responseCode
        return c.getHeaderField("Location")
    }
}
