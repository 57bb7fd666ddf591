/*
 * Changes the password of the user held by UserSingleton. onCreate wires each of the three
 * password fields so that typing clears its error. It also pairs each field with a button whose
 * selected state is toggled on click and passed to showHidePassword. onDonePressed, an override of
 * the base activity, checks all fields and puts any errors on their layouts. It sends a PUT only
 * when no check failed. On success the screen closes with RESULT_OK; on failure it stays open with
 * the fields intact.
 */
package com.lorrelio.activity.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import com.android.volley.Request
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.extensions.showHidePassword
import com.lorrelio.extensions.slideClose
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.UserSingleton

class ChangePasswordActivity : LorreLioActivity() {

    /**
     * The three field and button setups are identical apart from their view ids. Each toggle
     * applies the button's current selected state once at startup, falling back to false if the
     * button is missing, and again after every click.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setupToolbar(true, true, R.string.title_activity_change_password)

        // Set up the view change listener.
        findViewById<TextInputEditText>(R.id.oldPasswordEdit).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing clears the error that onDonePressed put on this field, so a stale message
                // goes away as soon as the user edits. The other two fields follow the same rule.
                findViewById<TextInputLayout>(R.id.oldPasswordInput).error = null
            }
        })

        // Set the oldPasswordEdit text view to hidden by default.
        findViewById<TextInputEditText>(R.id.oldPasswordEdit)?.showHidePassword(findViewById<Button>(R.id.hideOldPasswordButton)?.isSelected ?: false)
        // Set up the slider button for showing/hiding the old password field.
        findViewById<Button>(R.id.hideOldPasswordButton).setOnClickListener {
            // Update the hide button state.
            findViewById<Button>(R.id.hideOldPasswordButton).isSelected = !findViewById<Button>(R.id.hideOldPasswordButton).isSelected

            // Update the password field.
            findViewById<TextInputEditText>(R.id.oldPasswordEdit)?.showHidePassword(findViewById<Button>(R.id.hideOldPasswordButton)?.isSelected ?: false)
        }

        // Set up the view change listener.
        findViewById<TextInputEditText>(R.id.newPasswordEdit).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextInputLayout>(R.id.newPasswordInput).error = null
            }
        })

        // Set the newPasswordEdit text view to hidden by default.
        findViewById<TextInputEditText>(R.id.newPasswordEdit)?.showHidePassword(findViewById<Button>(R.id.hideNewPasswordButton)?.isSelected ?: false)
        // Set up the slider button for showing/hiding the new password field.
        findViewById<Button>(R.id.hideNewPasswordButton).setOnClickListener {
            // Update the hide button state.
            findViewById<Button>(R.id.hideNewPasswordButton).isSelected = !findViewById<Button>(R.id.hideNewPasswordButton).isSelected

            // Update the password field.
            findViewById<TextInputEditText>(R.id.newPasswordEdit)?.showHidePassword(findViewById<Button>(R.id.hideNewPasswordButton)?.isSelected ?: false)
        }

        // Set up the view change listener.
        findViewById<TextInputEditText>(R.id.confirmPasswordEdit).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextInputLayout>(R.id.confirmPasswordInput).error = null
            }
        })

        // Set the confirmPasswordEdit text view to hidden by default.
        findViewById<TextInputEditText>(R.id.confirmPasswordEdit)?.showHidePassword(findViewById<Button>(R.id.hideConfirmPasswordButton)?.isSelected ?: false)
        // Set up the slider button for showing/hiding the confirm password field.
        findViewById<Button>(R.id.hideConfirmPasswordButton).setOnClickListener {
            // Update the hide button state.
            findViewById<Button>(R.id.hideConfirmPasswordButton).isSelected = !findViewById<Button>(R.id.hideConfirmPasswordButton).isSelected

            // Update the password field.
            findViewById<TextInputEditText>(R.id.confirmPasswordEdit)?.showHidePassword(findViewById<Button>(R.id.hideConfirmPasswordButton)?.isSelected ?: false)
        }
    }

    /**
     * cancel counts the fields that failed rather than stopping at the first failure, so every bad
     * field shows its own error in a single pass. For example, an empty old password plus a
     * mismatched confirmation gives cancel = 2, and no request is sent.
     */
    override fun onDonePressed() {
        // Store values at the time of the change attempt.
        val oldPasswordStr = findViewById<TextInputEditText>(R.id.oldPasswordEdit).text.toString()
        val newPasswordStr = findViewById<TextInputEditText>(R.id.newPasswordEdit).text.toString()
        val confirmPasswordStr = findViewById<TextInputEditText>(R.id.confirmPasswordEdit).text.toString()

        // Validate information.
        var cancel = 0
        // Validate old password.
        if (TextUtils.isEmpty(oldPasswordStr)) {
            // Because of the else-if chain, an empty field shows only the required error and
            // isPasswordNotValid is not run on it.
            findViewById<TextInputLayout>(R.id.oldPasswordInput).error = getString(R.string.error_field_required)
            cancel += 1
        } else if (oldPasswordStr.isPasswordNotValid()) {
            findViewById<TextInputLayout>(R.id.oldPasswordInput).error = getString(R.string.error_invalid_password)
            cancel += 1
        }
        // Validate new password.
        if (TextUtils.isEmpty(newPasswordStr)) {
            findViewById<TextInputLayout>(R.id.newPasswordInput).error = getString(R.string.error_field_required)
            cancel += 1
        } else if (newPasswordStr.isPasswordNotValid()) {
            findViewById<TextInputLayout>(R.id.newPasswordInput).error = getString(R.string.error_invalid_password)
            cancel += 1
        }
        // Validate confirm password.
        if (TextUtils.isEmpty(confirmPasswordStr)) {
            findViewById<TextInputLayout>(R.id.confirmPasswordInput).error = getString(R.string.error_field_required)
            cancel += 1
        } else if (confirmPasswordStr.isPasswordNotValid()) {
            findViewById<TextInputLayout>(R.id.confirmPasswordInput).error = getString(R.string.error_invalid_password)
            cancel += 1
        } else if (newPasswordStr != confirmPasswordStr) {
            // The match check runs only after the confirmation has passed its own checks, so a
            // required or invalid error is never replaced by the mismatch message. The comparison
            // is an exact string equality against the new password.
            findViewById<TextInputLayout>(R.id.confirmPasswordInput).error = getString(R.string.error_password_must_match)
            cancel += 1
        }
        // Cancel attempt if there are errors.
        if (cancel > 0) { return }

        // Both response callbacks below call showLoading(false), so the loading state ends on
        // either outcome.
        showLoading(true)

        // The user id fills the endpoint's format argument. If UserSingleton holds no user, null
        // is passed in its place.
        val url = getString(R.string.base_server_url) + getString(R.string.change_password_endpoint, UserSingleton.getInstance().user?.id)
        // The body is built from the edit texts again instead of the stored strings. The values
        // are the same, since nothing runs in between. The body is nested under a "user" key in
        // the request.
        val json = JsonObject().apply {
            addProperty("current_password", findViewById<TextInputEditText>(R.id.oldPasswordEdit).text.toString())
            addProperty("password", findViewById<TextInputEditText>(R.id.newPasswordEdit).text.toString())
            addProperty("password_confirmation", findViewById<TextInputEditText>(R.id.confirmPasswordEdit).text.toString())
        }

        // PUT request held in request. The success path sets RESULT_OK so the caller can tell the
        // change went through.
        request = AsyncRequest(
            Request.Method.PUT,
            url,
            JsonObject().apply { add("user", json) },
            { _ ->
                showLoading(false)
                // Update activity results.
                setResult(Activity.RESULT_OK, Intent())
                // Close the change password activity.
                finish()
                // slideClose follows finish here, just as it follows super.onBackPressed below, so
                // both ways out of the screen go through it.
                slideClose()
                // Hide the soft keyboard.
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(findViewById<TextInputEditText>(R.id.confirmPasswordEdit).windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }, { error ->
                showLoading(false)
                // The error and null are handed to showErrorMessage. The activity stays open with
                // the typed values, so the user can retry.
                showErrorMessage(error, null)
            }
        )

        // Queueing returns at once; the callbacks above run later, when the response or error
        // arrives.
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // A back press closes the screen without setting a result.
        slideClose()
    }
}
