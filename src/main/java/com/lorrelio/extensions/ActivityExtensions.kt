/*
 * Extension helpers for an Activity: hiding the soft keyboard, slide transitions, and leaving for
 * the login screen. The slide helpers call overridePendingTransition, which applies to the
 * startActivity or finish called just before it, so callers invoke them right after those calls.
 * startLoginActivity keeps that order itself.
 */
package com.lorrelio.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import com.lorrelio.R
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.analytics.Analytics
import com.lorrelio.utils.analytics.events.ResetEvent

fun Activity.hideKeyboard() {
    this.window.currentFocus?.let {
        // Hides the keyboard 200 ms later, posted on the focused view; when no view has focus,
        // nothing is hidden.
        it.postDelayed(
            {
                val imm = (this.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager?
                imm?.hideSoftInputFromWindow(it.windowToken, 0)

            },
            200
        )
    }
}

fun Activity.slideOpen() {
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
}

fun Activity.slideClose() {
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
}

/**
 * The JvmName wrappers give Java callers plain static methods under distinct names.
 */
@JvmName("slideOpenOf") fun slideOpen(activity: Activity) = activity.slideOpen()
@JvmName("slideCloseOf") fun slideClose(activity: Activity) = activity.slideClose()

fun Activity.startLoginActivity() {
    Analytics.enqueue(ResetEvent())

    val loginIntent = Intent(this, LoginActivity::class.java)
    // The email is read before the user is cleared on the next line, so the login screen can be
    // prefilled; with no user it gets an empty string.
    loginIntent.putExtra("email", UserSingleton.instance.user?.email ?: "")
    UserSingleton.instance.user = null
    startActivity(loginIntent)
    finish()
    // Runs after startActivity and finish so the slide animation applies to this switch.
    this.slideOpen()
}
