/*
 * Walks the app screen by screen. start() builds the launcher activity and loops: on the login
 * screen it submits the sign-in form, then it launches whatever activity starts next, until a
 * MainActivity appears or nothing starts. show() prints each screen through texts(), which walks
 * its views depth first.
 */
package com.lorrelio

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.activity.onboarding.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The start command (README): starts the backend stand-in, launches the app from its launcher
 * activity as Android would, signs in with -Demail/-Dpassword (the seeded patient by default) and
 * prints each screen it reaches, ending on the main screen or on the login error.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val email = System.getProperty("email") ?: "patient@example.com"
        val password = System.getProperty("password") ?: "password1"
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        show(activity)
        // Each pass consumes one started activity, so each screen reached is printed in order.
        while (activity !is MainActivity) {
            if (activity is LoginActivity) {
                activity.findViewById<EditText>(R.id.emailEdit).setText(email)
                activity.findViewById<EditText>(R.id.passwordEdit).setText(password)
                println("-- signing in as $email")
                activity.findViewById<Button>(R.id.loginButton).performClick()
            }
            // An AssertionError from nextStarted ends the walk. The password field's error is
            // printed if it has one, then the screen is shown again.
            val next = try {
                nextStarted(30)
            } catch (e: AssertionError) {
                activity.findViewById<TextInputLayout>(R.id.passwordInput)?.error?.let { println("-- login error: $it") }
                show(activity)
                return
            }
            activity = launch(next)
            show(activity)
        }
    }

    private fun show(activity: Activity) {
        waitUntil { true }
        // Falls back to the window title when there is no AppCompat action bar or its title is
        // null.
        val title = (activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title
        println("== ${activity.javaClass.simpleName} | title: $title")
        texts(activity.window.decorView).forEach { println("   $it") }
    }

    /**
     * Hidden views, including those under a hidden ancestor, give nothing. A blank TextView gives
     * its EditText hint in brackets, so an empty field hinted Email prints "[Email]".
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() }
            ?: (view as? EditText)?.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
