/*
 * Sign-in screen. Text watchers on the email and password fields clear their errors and re-run
 * updateLoginButton, which enables the login button only for a valid email and a non-empty
 * password. Tapping the button or the password editor action runs attemptLogin, which passes both
 * fields to checkEmailPassword. When that returns no view to focus, it sends one session request
 * through Api.createSession, guarded by loginAttemptInProgress. A token from the request goes to
 * UserSingleton.updateUser, and onEvent logs in any retrieved user together with the password
 * still in the field. A failure clears the password, shows the error and allows another attempt.
 */
package com.lorrelio.activity.onboarding

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.event.Event
import com.lorrelio.event.UserRetrievedEvent
import com.lorrelio.extensions.disableButton
import com.lorrelio.extensions.enableButton
import com.lorrelio.extensions.hideKeyboard
import com.lorrelio.extensions.showMessage
import com.lorrelio.extensions.slideOpen
import com.lorrelio.network.Api
import com.lorrelio.utils.EmailValidator
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.analytics.Analytics
import com.lorrelio.utils.analytics.events.ScreenEvent
import com.lorrelio.utils.analytics.events.ScreenViewEvent
import org.apache.commons.text.WordUtils

class LoginActivity : LorreLioActivity() {

    companion object {
        const val ANALYTICS_SCREEN_NAME = "Sign In"
    }

    /**
     * Set before a session request is sent and cleared only in the failure callback. Repeated taps
     * or editor actions therefore send no second request while one is pending, and after success
     * it stays set.
     */
    private var loginAttemptInProgress = false

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        Analytics.enqueue(ScreenViewEvent(ANALYTICS_SCREEN_NAME))
        setContentView(R.layout.activity_login)

        // Any edit clears the email error left by an earlier attempt and re-checks whether login
        // is allowed.
        findViewById<TextInputEditText>(R.id.emailEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextInputLayout>(R.id.emailInput).error = null
                updateLoginButton()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The prefilled email is set after the watcher is attached, so setText already re-checks
        // the button; the explicit call below also covers launches without the extra.
        if (intent.hasExtra("email")) {
            findViewById<TextInputEditText>(R.id.emailEdit).setText(intent.getStringExtra("email"))
        }

        updateLoginButton()
        // IME_NULL covers the Enter key and R.id.login is matched as an editor action id; both
        // submit, and returning true consumes the action.
        findViewById<TextInputEditText>(R.id.passwordEdit).setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_NULL || actionId == R.id.login) {
                attemptLogin()
                true
            } else {
                false
            }
        }

        findViewById<TextInputEditText>(R.id.passwordEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextInputLayout>(R.id.passwordInput).error = null
                updateLoginButton()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        findViewById<Button>(R.id.loginButton).setOnClickListener{
            attemptLogin()
        }

        findViewById<TextView>(R.id.forgotPassword).setOnClickListener {
            startForgotPwdActivity()
        }

        // The sign-up view may be missing from the layout, so the span is built only when it is
        // found.
        findViewById<TextView>(R.id.signUp)?.let {
            val signUp = getString(R.string.login_not_a_member_yet) + " "
            val signUpText = getString(R.string.sign_up_text)

            val spannableString = SpannableString(signUp + signUpText)
            val signUpClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    Analytics.enqueue(ScreenEvent("Sign Up Button", ANALYTICS_SCREEN_NAME))
                    startSignUpActivity()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }

            // The span covers only the appended sign-up text. With a prefix of 20 characters
            // including the space and a sign-up text of 7, it spans indices 20 to 27, and the
            // prefix stays unclickable.
            spannableString.setSpan(signUpClickableSpan, signUp.length, signUp.length + signUpText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.text = spannableString
            // Without LinkMovementMethod the ClickableSpan would receive no taps.
            it.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Called on every keystroke in either field and once at startup, so the button state always
     * reflects the current contents.
     */
    private fun updateLoginButton() {
        if (EmailValidator.validate(findViewById<TextInputEditText>(R.id.emailEdit).text.toString())
                && findViewById<TextInputEditText>(R.id.passwordEdit).text.toString().isNotEmpty()) {
            findViewById<Button>(R.id.loginButton).enableButton()
        } else {
            findViewById<Button>(R.id.loginButton).disableButton()
        }
    }

    private fun attemptLogin() {
        // Errors from the previous attempt are cleared before validation sets new ones.
        hideKeyboard()
        findViewById<TextInputLayout>(R.id.emailInput).error = null
        findViewById<TextInputEditText>(R.id.passwordEdit).error = null

        // A non-null result is the view to focus after a failed check; null means both values
        // passed and the request goes out.
        val focusView: View? = checkEmailPassword(findViewById(R.id.emailInput), findViewById(R.id.emailEdit), findViewById(R.id.passwordInput), findViewById(R.id.passwordEdit),
                findViewById<TextInputEditText>(R.id.emailEdit).text.toString(),
                findViewById<TextInputEditText>(R.id.passwordEdit).text.toString())

        if (focusView != null) {
            focusView.requestFocus()
        } else {
            sendCreateSessionRequest()
        }
    }

    /**
     * Tries the system bluetooth name, then the secure one, then the system device_name setting;
     * returns null if none is set, and the caller then uses Unknown.
     */
    private fun getDeviceName(): String? {
        var name = Settings.System.getString(contentResolver, "bluetooth_name")
        if (name == null) {
            name = Settings.Secure.getString(contentResolver, "bluetooth_name")
            if (name == null) name = Settings.System.getString(contentResolver, "device_name")
        }
        return name
    }

    /**
     * With manufacturer HTC and model "HTC One" the result is "Htc One", since capitalizeFully
     * lowercases all but first letters; with Google and "Pixel 7" it is "Google Pixel 7".
     */
    private fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            WordUtils.capitalizeFully(model)
        } else {
            WordUtils.capitalizeFully(manufacturer) + " " + model
        }
    }

    private fun sendCreateSessionRequest() {
        if (!loginAttemptInProgress) {
            loginAttemptInProgress = true

            val deviceName = getDeviceName() ?: "Unknown"
            val deviceModel = getDeviceModel()
            val deviceNameModel = "$deviceName ($deviceModel)"

            Analytics.enqueue(ScreenEvent("Sign In Button", ANALYTICS_SCREEN_NAME))
            // The success callback only hands the token to UserSingleton.updateUser and leaves the
            // guard set; sign-in finishes in onEvent.
            Api.createSession(this, findViewById<TextInputEditText>(R.id.emailEdit)?.text.toString(),
                    findViewById<TextInputEditText>(R.id.passwordEdit)?.text.toString(), deviceNameModel,
                    { token ->
                        UserSingleton.getInstance().updateUser(token)
                    },
                    { error ->
                        findViewById<TextInputEditText>(R.id.passwordEdit).setText("")
                        // The error is set after the password is emptied because the password
                        // watcher clears this layout's error on every change; in the reverse order
                        // it would be wiped at once. Releasing the guard lets the user retry.
                        findViewById<TextInputLayout>(R.id.passwordInput).error = error
                        findViewById<TextInputEditText>(R.id.passwordEdit).requestFocus()
                        showMessage(error)
                        loginAttemptInProgress = false
                        Analytics.enqueue(ScreenEvent("Sign In Unsuccessful", ANALYTICS_SCREEN_NAME))
                    })
        }
    }

    /**
     * Passes the password still in the field to loginUser with the user; a null user leaves the
     * screen unchanged and the guard still set.
     */
    @Event
    @Throws(InterruptedException::class)
    fun onEvent(event: UserRetrievedEvent) {
        if(event.user != null) {
            UserSingleton.getInstance().loginUser(this, event.user, findViewById<TextInputEditText>(R.id.passwordEdit).text.toString())
        }
    }

    /**
     * Both navigation helpers turn a path string resource into an intent through IntentUtils, then
     * play the slide-open transition.
     */
    private fun startForgotPwdActivity(){
        startActivity(IntentUtils.getIntent(this, R.string.forgot_path))
        slideOpen()
    }

    fun startSignUpActivity(){
        startActivity(IntentUtils.getIntent(this, R.string.signup_path))
        slideOpen()
    }
}
