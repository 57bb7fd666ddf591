/*
 * Holds the signed-in user and access token for the whole app, and runs login, session refresh and
 * logout. loginUser stores account details in AccountManager, sets the user and registers the
 * Firebase token. It then blocks while programme data is fetched on a worker thread, and finally
 * routes to the main, terms-reaccept or onboarding screen. updateUser checks a token with the
 * server and publishes the result as a UserRetrievedEvent. Logout and token invalidation remove
 * stored accounts on a background thread, and the user is cleared only after removal succeeds.
 */
package com.lorrelio.utils

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.android.volley.Request
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.activity.profile.TermsConditionsReacceptActivity
import com.lorrelio.event.UserRetrievedEvent
import com.lorrelio.extensions.showMessage
import com.lorrelio.manager.NotificationManager
import com.lorrelio.manager.ProgrammeManager
import com.lorrelio.model.AccessToken
import com.lorrelio.model.User
import com.lorrelio.model.newsfeed.Post
import com.lorrelio.network.Api
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.analytics.Analytics
import com.lorrelio.utils.analytics.events.IdentifyUserEvent
import com.lorrelio.utils.analytics.events.ResetEvent
import com.rollbar.android.Rollbar

import de.greenrobot.event.EventBus

import kotlin.concurrent.thread

class UserSingleton private constructor() {

    companion object {

        val TAG: String = UserSingleton::class.java.simpleName

        private var INSTANCE: UserSingleton? = null

        /**
         * Synchronized so that concurrent first calls create only one instance; every later call
         * returns that same object.
         */
        @Synchronized
        fun getInstance(): UserSingleton {
            if (INSTANCE == null)
                INSTANCE = UserSingleton()

            return INSTANCE!!
        }

        /**
         * Gives Kotlin callers the same instance as a property, and gives Java callers a getter
         * named instance().
         */
        @get:JvmName("instance") val instance: UserSingleton get() = getInstance()
    }

    /**
     * Uses the application context, so the singleton keeps no reference to any Activity.
     */
    private val context = LorreLioApplication.context

    var user: User? = null
        get() = field
        set(currentUser) {
            field = currentUser
            // Each assignment also passes the user's analytics UUID to Rollbar as the person id;
            // assigning null sends an empty string.
            Rollbar.instance()?.setPersonData(currentUser?.analyticsUuid ?: "", "", "")
        }

    var accessToken: AccessToken? = null

    /**
     * Derived from user, and assignments are ignored, so it is null whenever no user is held.
     */
    var userId: Int?
        get() = user?.id
        set(value) {}

    fun loggedIn(): Boolean {
        // Checks only that a user object is held; accessToken is not consulted.
        return user != null
    }

    fun logout() {
        // All cleanup runs inside the deleteSession callback, so nothing is cleared until that
        // call reports back with a message.
        Api.deleteSession(context) { message ->
            Analytics.enqueue(ResetEvent())

            showMessage(message)

            val accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type))

            accounts.forEach { account ->
                invalidateAuthToken(account)
            }

            val intent = IntentUtils.getIntent(context, R.string.after_logout_path)

            // NEW_TASK is needed because the activity is started from the application context, and
            // CLEAR_TASK drops the logged-in screens from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(intent)

            // Remove the user's programme/manager records
            ProgrammeManager.getInstance().clear()

            NotificationManager.getInstance(context).clear()

            // Cancelling queued requests keeps responses for the old session from arriving after
            // logout.
            Api.cancelAllRequests(context)

            CookieManager.getInstance().removeAllCookies(null)

            // The token is cleared here at once, but user is cleared later by
            // invalidateAuthToken's thread, so loggedIn can briefly still return true.
            accessToken = null
        }
    }

    fun updateUser(accessToken: AccessToken) {
        Api.requestCurrentUser(context, accessToken, { updatedUser ->
            // Access token is valid, so update UserSingleton
            UserSingleton.getInstance().accessToken = accessToken

            // The fresh copy's share flag is overwritten with the locally held choice, or false
            // when no user is held, so shareStory acts on that choice.
            val previouslyIndicatedWillingnessToShare = user?.isShareMyStory ?: false
            updatedUser.isShareMyStory = previouslyIndicatedWillingnessToShare
            shareStory(updatedUser)

            Analytics.enqueue(IdentifyUserEvent(updatedUser.analyticsUuid))

            // updateUser never assigns user itself; listeners of this event receive the fresh user
            // and must store it.
            EventBus.getDefault().post(UserRetrievedEvent(updatedUser))
        }, {
            // Access token is invalid, so remove from AccountManager
            val accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type))

            accounts.forEach { account ->
                invalidateAuthToken(account)
            }

            Toast.makeText(context,"Please login again", Toast.LENGTH_LONG).show()

            // A null user in the event tells listeners that the token was rejected.
            EventBus.getDefault().post(UserRetrievedEvent(null))
        })
    }

    /**
     * Posts the bio, prefixed by an intro string, to the single-post endpoint, but only when the
     * share flag is set, the user has onboarded and the bio is non-empty. For example, with the
     * flag true, onboarding done and bio "X", the body is intro + "X"; if any check fails, nothing
     * is sent.
     */
    internal fun shareStory(user: User) {
        val isOnboarded = user.hasOnboarded() ?: false

        val myStoryDescription = user.bio

        val wasShareMyStoryIndicatedPriorToOnboarding = user.isShareMyStory

        if (wasShareMyStoryIndicatedPriorToOnboarding && isOnboarded && myStoryDescription != null && !myStoryDescription.isEmpty()) {
            val intro = context.getString(R.string.share_story_intro)

            val description = intro + user.bio

            val messageAboutStory = Post()
            messageAboutStory.body = description
            messageAboutStory.authorId = user.id

            val endpoint = context.getString(R.string.single_post_endpoint)

            val url = context.getString(R.string.base_server_url) + endpoint

            val jsonObject = Gson().toJsonTree(messageAboutStory).asJsonObject

            val data = JsonObject()

            // The request body takes the form {"post": {...}}, where the inner object is Gson's
            // serialization of the Post fields.
            data.add("post", jsonObject)

            // Both callbacks are empty, so the outcome of the post is ignored.
            val postMessageRequest = AsyncRequest(Request.Method.POST, url, data, {

            }, {

            })

            // This will be posted after `Onboard*` activities, so longer
            // initial timeout intentionally set
            RequestSingleton.getInstance(context).addToRequestQueue(postMessageRequest, 3000000)
        }

        // The flag is reset whether or not a post was sent, so one share request produces at most
        // one post.
        user.isShareMyStory = false
    }

    /**
     * Removes the whole account, not just its token. A new thread then blocks on the removal
     * future, and only on success does it clear the default shared preferences and set user to
     * null.
     */
    fun invalidateAuthToken(account: Account) {
        val removeFuture = AccountManager.get(context).removeAccount(account, null, null)

        Thread {
            try {
                // Wait synchronously
                val success = removeFuture.result
                if (success) {
                    // Clear all values stored in the default preferences
                    PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply()

                    try {
                        // prepare throws if this thread already has a Looper; the exception is
                        // swallowed so the user is still cleared.
                        Looper.prepare()
                    } catch (e: RuntimeException) {
                        // Only one Looper may be created per thread
                    }

                    // Only unset the user once the account has been removed
                    user = null
                }
            } catch (e: Exception) {
                // If removal fails or is cancelled, the error is only printed and user stays set.
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * The account type comes from the launching intent's "ACCOUNT_TYPE" extra, or the app's
     * default type if that is absent. The account is named by the email, and the password may be
     * null. The token secret is stored as the "Full access" auth token, and the token and user id
     * are stored as string user data.
     */
    private fun initAccountDetails(activity: Activity?, accessToken: AccessToken, userEmail: String, password: String?, userID: Int) {
        val accountType = activity?.intent?.getStringExtra("ACCOUNT_TYPE") ?: context.getString(R.string.account_type)

        val accountManager = AccountManager.get(activity?.baseContext)
        val account = Account(userEmail, accountType)
        val extras = Bundle()

        accountManager.addAccountExplicitly(account, password, extras)

        val authTokenType = "Full access"

        accountManager.setAuthToken(account, authTokenType, accessToken.secret)
        accountManager.setUserData(account, "token", accessToken.token)
        accountManager.setUserData(account, "userID", userID.toString())
    }

    /**
     * The account is written only if accessToken was already set, so callers must set it first.
     * The calling thread then blocks in join until the fetch thread ends, which is why
     * InterruptedException is declared.
     */
    @Throws(InterruptedException::class)
    fun loginUser(activity: Activity?, user: User, password: String? = null) {
        UserSingleton.getInstance().accessToken?.let { accessToken ->
            initAccountDetails(activity, accessToken, user.email, password, user.id)
        }

        // Update static instance of user
        UserSingleton.getInstance().user = user

        TimeZoneUtils.updateTimeZone(context)

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result.toString()
                Log.i(TAG, "Firebase device registration token received")
                Api.updateDeviceSessionFirebaseDeviceToken(LorreLioApplication.context, token)
            }
        }

        // Fetch the user's features, programme and community managers on a
        // background thread and wait for it to finish
        thread (start = true){
            // Each field is set to null before its request, so a fetch that never calls back
            // leaves null rather than the previous user's data.
            ProgrammeManager.getInstance().apply {
                // Fetch features
                features = null
                Api.requestFeaturesForCurrentUser(context, { ProgrammeManager.getInstance().features = it })

                programme = null
                Api.syncRequestWeeklyModules(context, { ProgrammeManager.getInstance().programme = it })

                // Notifications are reset, then resumed, for the newly logged-in user.
                NotificationManager.getInstance(context).clear()
                NotificationManager.getInstance(context).onResume()

                communityManagers = null
                Api.syncRequestCommunityManagers(context, { ProgrammeManager.getInstance().communityManagers = it })
            }
        }.join()

        LorreLioApplication.setupHelpScoutBeacon(user)

        // Onboarded users go to the terms-reaccept screen if it is required, otherwise to the main
        // screen; all other users go to onboarding.
        val onboarded: Boolean = user.hasOnboarded()

        if (onboarded) {
            val requireReacceptTermsAndConditions: Boolean = user.requireReacceptTermsAndConditions()

            if (requireReacceptTermsAndConditions) {
                startTermsConditionsReacceptActivity(activity)
            } else {
                startMainActivity(activity)
            }
        } else {
            // The user is not onboarded, so make sure that ProgrammeManager
            // doesn't think this user has coaches.
            ProgrammeManager.getInstance().coaches = null

            startOnBoardActivity(activity)
        }
    }

    private fun startTermsConditionsReacceptActivity(activity: Activity?) {
        // Unlike the other two routes, this intent sets no task flags, so the back stack is left
        // as it is.
        val intent = Intent(activity, TermsConditionsReacceptActivity::class.java)

        activity?.startActivity(intent)
        activity?.finish()
    }

    fun startMainActivity(activity: Activity?) {
        val intent = IntentUtils.getIntent(context, R.string.main_path)

        activity?.let {
            // Extras from the calling activity's intent are copied to the main screen.
            intent.putExtras(it.intent)
        }

        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        activity?.startActivity(intent)
        activity?.finish()
    }

    private fun startOnBoardActivity(activity: Activity?) {
        val intent = IntentUtils.getIntent(context, R.string.onboard_path)

        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        activity?.startActivity(intent)
        activity?.finish()
    }
}
