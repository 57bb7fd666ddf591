package com.lorrelio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.manager.ProgrammeManager
import de.greenrobot.event.EventBus
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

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

    /** Signs in through the login screen as a user would and returns the screen the app opens next. */
    fun <T : Activity> signIn(email: String = "patient@example.com", password: String = "password1"): T {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<EditText>(R.id.emailEdit).setText(email)
        login.findViewById<EditText>(R.id.passwordEdit).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        val next = nextStarted()
        // The app's next screen clears the task, which ends the login screen.
        controller.pause().stop().destroy()
        return launch(next)
    }

    /** Launches the activity an intent names, as Android would. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        assertNotNull(activity)
        return activity
    }
}
