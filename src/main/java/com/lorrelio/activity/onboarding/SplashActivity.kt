/*
 * Launch screen that decides where the app starts. On first creation, checkForDeepLinks rewrites
 * the launch intent's extras for deep links or notifications. Unless a signup link already
 * supplied a token, the screen then looks for a stored account. With none it opens login;
 * otherwise it asks AccountManager for an auth token, and GetAuthTokenCallback pairs that with the
 * stored token into an AccessToken for UserSingleton.updateUser. onEvent logs in a retrieved user
 * or falls back to login. Analytics is configured on a background thread from the Mixpanel project
 * token in the settings.
 */
package com.lorrelio.activity.onboarding

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.JsonParser
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.event.Event
import com.lorrelio.event.UserRetrievedEvent
import com.lorrelio.extensions.startLoginActivity
import com.lorrelio.model.AccessToken
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.SettingsSingleton
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.analytics.Analytics
import com.lorrelio.utils.analytics.Mixpanel
import kotlin.concurrent.thread

class SplashActivity : LorreLioActivity() {

    /**
     * The account's stored token, read in startCheckForPreviousLogin and used in
     * GetAuthTokenCallback as the first part of the AccessToken.
     */
    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Runs only on first creation, so a recreated activity does not repeat the link handling,
        // account check or analytics setup.
        if (savedInstanceState == null) {
            if (checkForDeepLinks()) {
                startCheckForPreviousLogin()
            }

            RequestSingleton.getInstance(this)
            // Settings are read off the main thread; without a Mixpanel project token, Analytics
            // is left unconfigured.
            thread{
                val settings = SettingsSingleton.getInstance().settings
                val token = settings?.mixpanelSettings?.projectToken
                if (token != null) {
                    val mixpanel = Mixpanel(token, this)
                    Analytics.configure(mixpanel)
                }
            }
        }
    }

    /**
     * Returns false only for a melonapp signed_up link carrying both token and secret, after
     * storing them as the access token. Every other intent returns true, so the stored-account
     * check runs.
     */
    private fun checkForDeepLinks():Boolean {
        val appLinkIntent = intent
        val appLinkAction = appLinkIntent.action
        if (appLinkAction != null && appLinkAction == Intent.ACTION_VIEW) {
            val appLinkData = appLinkIntent.data
            try {
                // View intents are tagged as deep links and carry their full URI as the url extra.
                appLinkIntent.putExtra("opened_via", "deeplink")
                appLinkIntent.putExtra("url", appLinkData.toString())
            } catch (e: NumberFormatException) {
                appLinkIntent.putExtra("resource_id", -1)
            }
            // Check if this is a signup (need to store the token) or a deep link to a page in the app
            if (appLinkData?.scheme == "melonapp" && appLinkData.path == "/signed_up") {
                var token = appLinkData.getQueryParameter("token")
                var secret = appLinkData.getQueryParameter("secret")
                // A plus in a query string is decoded as a space, so spaces are turned back into
                // plus signs: a value sent as ab+cd arrives as "ab cd" and is restored here.
                token = token?.replace(' ', '+')
                secret = secret?.replace(' ', '+')
                if (token != null && secret != null) {
                    // If a user is already logged in, log them out first
                    if (UserSingleton.getInstance().loggedIn()) {
                        UserSingleton.getInstance().logout()
                    }
                    UserSingleton.getInstance().updateUser(AccessToken(token, secret))
                    return false
                }
            }
        } else {
            // We check for an exception because parsing the custom json from push notifications will
            // throw an exception if there is no data. Just send the intent through unchanged instead.
            try {
                val url: String?
                val notificationBatch: String?
                if (appLinkAction != null && appLinkAction == Intent.ACTION_MAIN) {
                    // custom_data is used only when it is a String; a missing or non-string value
                    // becomes null, and the resulting failure is absorbed by the catch below.
                    var customData: Any? = appLinkIntent.extras?.get("custom_data")
                    if (!(customData is String)) customData = null
                    val customDataObj = JsonParser.parseString(customData as? String).asJsonObject
                    url = customDataObj.get("url").asString
                    notificationBatch = customDataObj.get("notification_batch").asString
                } else {
                    url = appLinkIntent.getStringExtra("url")
                    notificationBatch = appLinkIntent.getStringExtra("notification_batch")
                }
                // These extras are written only after both values were read, so a failure while
                // reading leaves the intent as it was. On the non-MAIN path, absent extras are
                // written back as null.
                appLinkIntent.putExtra("opened_via", "notification")
                appLinkIntent.putExtra("url", url)
                appLinkIntent.putExtra("notification_batch", notificationBatch)
            } catch (e: Exception) {
            }
        }
        return true
    }

    private fun startCheckForPreviousLogin() {
        val accountManager = AccountManager.get(this)
        val mAccountType = this.getString(R.string.account_type)
        val availableAccounts = accountManager.getAccountsByType(mAccountType)

        // With several accounts of this type, the last one in the returned array is used.
        if (availableAccounts.isEmpty()) {
            startLoginActivity()
        } else {
            val account = availableAccounts[availableAccounts.size - 1]
            this.token = accountManager.getUserData(account, "token")
            // An account without a stored token is invalidated through UserSingleton, and the user
            // must sign in again.
            if (token == null) {
                UserSingleton.getInstance().invalidateAuthToken(account)
                startLoginActivity()
            } else {
                // With notifyAuthFailure false, an authenticator needing user input returns an
                // intent in the bundle, which the callback starts. A null handler runs the
                // callback on the main thread.
                accountManager.getAuthToken(account, "Full access", null, false, GetAuthTokenCallback(), null)
            }
        }
    }


    /**
     * Three outcomes: an intent from the authenticator is started, both tokens present lead to
     * updateUser, and anything else sends the user to login, including an exception from result.
     */
    private inner class GetAuthTokenCallback : AccountManagerCallback<Bundle> {

        override fun run(result: AccountManagerFuture<Bundle>) {
            try {
                val bundle = result.result
                val intent: Intent? = bundle.get(AccountManager.KEY_INTENT) as Intent?
                if (intent != null) {
                    startActivity(intent)
                } else {
                    val authToken = bundle.get(AccountManager.KEY_AUTHTOKEN) as String?
                    if (token != null && authToken != null) {
                        UserSingleton.getInstance().updateUser(AccessToken(token!!, authToken))
                    } else {
                        startLoginActivity()
                    }
                }
            } catch (e: Exception) {
                e.message?.let { Log.e(TAG, it) }
                startLoginActivity()
            }
        }
    }

    @Event
    @Throws(InterruptedException::class)
    fun onEvent(event: UserRetrievedEvent) {
        // Unlike the login screen, no password is passed, and a null user falls back to the login
        // screen.
        if(event.user != null) {
            UserSingleton.getInstance().loginUser(this, event.user)
        } else {
            startLoginActivity()
        }
    }

    companion object {
        val TAG: String = SplashActivity::class.java.simpleName
    }
}
