/*
 * Subclasses drive the toolbar through flag setters: each show call stores a flag and invalidates
 * the options menu, and onCreateOptionsMenu rebuilds the Done, Edit, Share and Delete items from
 * those flags. Taps on these items and on Up go to open no-op hooks that screens override.
 * EventBus registration follows the foreground: onResume registers screens that declare handlers,
 * and onPause unregisters. The validation helper sets errors on the given fields and leaves
 * focusing and submitting to the caller.
 */
package com.lorrelio.activity

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.volley.error.VolleyError
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorrelio.R
import com.lorrelio.event.Event
import com.lorrelio.extensions.showMessage
import com.lorrelio.network.AsyncRequest
import com.lorrelio.utils.EmailValidator
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.Validations
import de.greenrobot.event.EventBus

/**
 * Base of the app's screens: toolbar with its Done/Edit/Share/Delete actions, loading and error
 * display, the screen's pending request, input validation and EventBus registration for the
 * subclasses' @Event onEvent handlers.
 */
abstract class LorreLioActivity : AppCompatActivity() {

    @JvmField
    var request: AsyncRequest? = null

    var inputValidation: (() -> Boolean)? = null

    /**
     * Looks up the window's content root on every access; nothing is cached.
     */
    val rootView: View
        get() = findViewById(android.R.id.content)

    /**
     * These four flags are only read by onCreateOptionsMenu, so a change takes effect once the
     * menu is invalidated.
     */
    private var showDone = false
    private var doneDimmed = false
    private var showEdit = false
    private var showEditShareDelete = false

    fun getRequest(): AsyncRequest? = request

    fun setRequest(request: AsyncRequest?) {
        this.request = request
    }

    fun getToolbar(): Toolbar? = findViewById(R.id.toolbar)

    fun setupToolbar(isHome: Boolean, showDone: Boolean, @StringRes titleStringId: Int) {
        setupToolbar(isHome, showDone, getString(titleStringId))
    }

    fun setupToolbar(isHome: Boolean, showDone: Boolean, title: String? = null) {
        // A layout without R.id.toolbar keeps whatever action bar the theme provides.
        getToolbar()?.let { setSupportActionBar(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(isHome)
        // An empty title leaves the action bar's title to the activity's own.
        title?.takeIf { it.isNotEmpty() }?.let { supportActionBar?.title = it }
        this.showDone = showDone
        // Makes onCreateOptionsMenu run again so the new Done flag is applied.
        invalidateOptionsMenu()
    }

    fun showExitButton(show: Boolean) {
        if (show) supportActionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
    }

    fun showBackButton(show: Boolean) {
        if (show) supportActionBar?.setHomeAsUpIndicator(null)
    }

    fun showEditButton(show: Boolean) {
        showEdit = show
        invalidateOptionsMenu()
    }

    fun showEditShareDeleteMenu(show: Boolean) {
        showEditShareDelete = show
        invalidateOptionsMenu()
    }

    fun showDoneDimmedButton(dimmed: Boolean) {
        doneDimmed = dimmed
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (showDone) {
            // A dimmed Done is shown but disabled, so taps do not reach onDonePressed until
            // showDoneDimmedButton(false) is called.
            menu.add(0, R.id.action_done, 0, R.string.done).setEnabled(!doneDimmed)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Either flag adds Edit, so the Share/Delete menu always brings Edit with it.
        if (showEdit || showEditShareDelete) {
            menu.add(0, R.id.action_edit, 0, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        if (showEditShareDelete) {
            menu.add(0, R.id.action_share, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, R.id.action_delete, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up behaves exactly like the back button.
            android.R.id.home -> onBackPressed()
            R.id.action_done -> onDonePressed()
            R.id.action_edit -> onEditPressed()
            R.id.action_share -> onSharePressed()
            R.id.action_delete -> onDeletePressed()
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items report true so the framework stops dispatching them.
        return true
    }

    open fun onDonePressed() {}

    open fun onEditPressed() {}

    open fun onSharePressed() {}

    open fun onDeletePressed() {}

    open fun showLoading(show: Boolean) {
        // Has no effect when the layout lacks R.id.loading; subclasses may override it to show
        // loading elsewhere.
        findViewById<ProgressBar>(R.id.loading)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showErrorMessage(error: VolleyError, title: String?) {
        showMessage(ErrorMessageUtils.getErrorMessage(error))
    }

    /**
     * Declared as a member extension, so it can only be called inside subclasses.
     */
    fun String.isPasswordNotValid(): Boolean = !Validations.isValidPassword(this)

    /**
     * Flags an empty or malformed e-mail and an empty password on their fields; returns the first
     * field to focus, or null when both may be sent.
     */
    fun checkEmailPassword(emailInput: TextInputLayout, emailEdit: TextInputEditText, passwordInput: TextInputLayout,
                           passwordEdit: TextInputEditText, email: String, password: String): View? {
        // Password is checked before e-mail, so the e-mail field wins focus when both fail. For
        // example, with email "" and password "", both layouts get the required error and
        // emailEdit is returned. Errors are only set here, never cleared.
        var focusView: View? = null
        if (password.isEmpty()) {
            passwordInput.error = getString(R.string.error_field_required)
            focusView = passwordEdit
        }
        if (email.isEmpty()) {
            emailInput.error = getString(R.string.error_field_required)
            focusView = emailEdit
        } else if (!EmailValidator.validate(email)) {
            emailInput.error = getString(R.string.error_invalid_email)
            focusView = emailEdit
        }
        return focusView
    }

    override fun onResume() {
        super.onResume()
        // The isRegistered check keeps a second onResume from registering the same activity twice.
        if (hasEventHandlers() && !EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        // Paused screens stop receiving events.
        EventBus.getDefault().unregister(this)
    }

    // EventBus throws when a subscriber has no onEvent methods, so only screens with handlers register.
    private fun hasEventHandlers() = javaClass.methods.any { it.isAnnotationPresent(Event::class.java) }
}
