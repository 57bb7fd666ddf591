/*
 * Wraps each server endpoint the app uses in one function that builds the URL from two string
 * resources, builds any JSON body and then sends the request. Most functions build an AsyncRequest
 * whose success lambda turns the JSON into a model and whose error lambda turns the Volley error
 * into text through ErrorMessageUtils. They add it to the shared RequestSingleton queue, so their
 * callbacks run later. The syncRequest… functions build a plain JsonObjectRequest and pass it to
 * syncRequest, which can add signed headers and then reads the reply from VolleyTickle.start()
 * before returning. createSession yields the token and secret pair, and syncRequest reads an
 * AccessToken from UserSingleton to sign requests.
 */
package com.lorrelio.network

import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.request.JsonObjectRequest
import com.android.volley.toolbox.VolleyTickle
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrelio.R
import com.lorrelio.model.AccessToken
import com.lorrelio.model.Features
import com.lorrelio.model.Notification
import com.lorrelio.model.Settings
import com.lorrelio.model.User
import com.lorrelio.model.programme.Programme
import com.lorrelio.model.survey.SurveyNag
import com.lorrelio.utils.ClassFactory
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.NotificationUtils
import com.lorrelio.utils.UserSingleton
import kotlin.jvm.JvmStatic
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

@Suppress("PropertyName")
object Api {
    /**
     * Timeout in milliseconds (one minute) for syncRequest's retry policy; it is set only on
     * requests that syncRequest signs.
     */
    private const val MY_SOCKET_TIMEOUT_MS = 60000
    private val TAG = Api::class.java.simpleName

    @JvmStatic
    fun createSession(context: Context, email: String, password: String, identifyingInfo: String, onComplete: (AccessToken) -> Unit, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.authenticate_endpoint)
        val body = JsonObject()
        body.addProperty("email", email)
        body.addProperty("password", password)
        body.addProperty("identifying_info", identifyingInfo)
        // The success lambda expects both "token" and "secret" at the top level of the response;
        // each is read with asString and paired into the AccessToken handed to onComplete.
        val request = AsyncRequest(
                Request.Method.POST,
                url,
                body,
                { response ->
                    val token = response.asJsonObject.getAsJsonPrimitive("token").asString
                    val secret = response.asJsonObject.getAsJsonPrimitive("secret").asString
                    onComplete(AccessToken(token, secret))
                },
                { error ->
                    if (onError != null) {
                        // onError is optional, so with no handler a failed login is not reported
                        // to the caller at all.
                        onError(ErrorMessageUtils.getErrorMessage(error))
                    }
                },
                true
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun deleteSession(context: Context, onComplete: ((String) -> Unit)? = null) {
        // Same endpoint as createSession, sent as DELETE with no body, so it ends the session that
        // createSession opened.
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.authenticate_endpoint)
        val request = AsyncRequest(
                Request.Method.DELETE,
                url,
                null,
                { response ->
                    if (onComplete != null) {
                        onComplete(response.asJsonObject.getAsJsonPrimitive("message").asString)
                    }
                },
                { error ->
                    Log.e(TAG, ErrorMessageUtils.getErrorMessage(error))
                    // Both outcomes reach onComplete: success passes the server's "message"
                    // string, and failure passes the error text after logging it.
                    onComplete?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun requestCurrentUser(context: Context, accessToken: AccessToken?, onComplete: (User) -> Unit, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.current_user_endpoint)
        val request = AsyncRequest(
                Request.Method.GET,
                url,
                null,
                { response ->
                    val user = User.fromJson(context, response)
                    onComplete(user)
                },
                { error ->
                    if (onError != null) {
                        onError(ErrorMessageUtils.getErrorMessage(error))
                    }
                }
        )
        // With an explicit token the request goes through the addToRequestQueue overload that
        // takes it; without one it goes through the plain overload, as every other asynchronous
        // call here does.
        if(accessToken != null) {
            RequestSingleton.getInstance(context).addToRequestQueue(request, accessToken)
        } else {
            RequestSingleton.getInstance(context).addToRequestQueue(request)
        }

    }

    @JvmStatic
    fun requestFeaturesForCurrentUser(context: Context, onComplete: (Features) -> Unit, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.features_endpoint)
        val request = AsyncRequest(
                Request.Method.GET,
                url,
                null,
                { response ->
                    onComplete(
                            Gson().fromJson(
                                    response.asJsonObject.get(context.getString(R.string.features_wrapper)),
                                    Features::class.java
                            )
                    )
                },
                { error ->
                    onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun cancelAllRequests(context: Context) {
        val requestQueue = RequestSingleton.getInstance(context).requestQueue
        // The predicate accepts every request, so all pending requests on the shared queue are
        // cancelled; requests run by syncRequest go to a tickle instead of this queue.
        requestQueue.cancelAll { true }
    }

    @JvmStatic
    fun requestSurveyNag(context: Context, onComplete: (SurveyNag?) -> Unit, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.survey_nag_endpoint)
        val request = AsyncRequest(
                Request.Method.GET,
                url,
                null,
                { response ->
                    onComplete(
                            Gson().fromJson(
                                    response.asJsonObject.get(context.getString(R.string.survey_nag_wrapper)),
                                    SurveyNag::class.java
                            )
                    )
                },
                { error ->
                    onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun deleteSurveyNag(context: Context, onComplete: () -> Unit, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.survey_nag_endpoint)
        val request = AsyncRequest(
                Request.Method.DELETE,
                url,
                null,
                {
                    // The response body is ignored; reaching this lambda only means the DELETE
                    // succeeded.
                    onComplete()
                },
                { error ->
                    onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun requestNotifications(context: Context, onComplete: (List<Notification>, Int) -> Unit, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.notifications_endpoint)
        val request = AsyncRequest(
            Request.Method.GET,
            url,
            null,
            { response ->
                val pair = NotificationUtils.fromJson(response)
                // NotificationUtils.fromJson returns a pair, passed on as the notification list
                // and the Int that comes with it.
                onComplete(pair.first, pair.second)
            },
            { error ->
                onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
            }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun markNotificationsAsRead(context: Context, onComplete: (() -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.mark_as_read_endpoint)
        val request = AsyncRequest(
                Request.Method.POST,
                url,
                null,
                {
                    onComplete?.invoke()
                },
                { error ->
                    onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun updateUser(context: Context, user: User?, onComplete: ((User) -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        // The user's id is appended straight after the user_endpoint path, so the PUT targets that
        // user's record.
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.user_endpoint) + user?.id
        val userObject = Gson().toJsonTree(user).asJsonObject
        // These 14 keys are removed from the serialized user before it is sent, so only the
        // remaining fields go to the server in the PUT body.
        userObject.remove("is_uploaded_profile_image")
        userObject.remove("is_private")
        userObject.remove("activities")
        userObject.remove("authentication_token")
        userObject.remove("token")
        userObject.remove("program_start_date")
        userObject.remove("type")
        userObject.remove("name")
        userObject.remove("created_at")
        userObject.remove("updated_at")
        userObject.remove("profile_image_url")
        userObject.remove("profile_image")
        userObject.remove("id")
        userObject.remove("in_recovery")
        val body = JsonObject()
        // The stripped user is nested under the user_wrapper key, giving a body of the form
        // {wrapper: {fields…}}.
        body.add(context.getString(R.string.user_wrapper), userObject)
        val request = AsyncRequest(
                Request.Method.PUT,
                url,
                body,
                { response ->
                    onComplete?.invoke(User.fromJson(context, response))
                },
                { error ->
                    onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun requestAcceptTerms(context: Context, onComplete: (User) -> Unit, onError: ((String) -> Unit)? = null) {
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.accept_terms_endpoint)
        val request = AsyncRequest(
                Request.Method.POST,
                url,
                null,
                { response ->
                    onComplete(User.fromJson(context, response))
                },
                { error ->
                    val errorMessage = ErrorMessageUtils.getErrorMessage(error)
                    // The error is logged first and then passed to the optional handler, so
                    // failures show in the log even without one.
                    Log.e(TAG, errorMessage)

                    onError?.invoke(errorMessage)
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun requestUpdateTimeZone(
            context: Context,
            userId: Int,
            timeZone: String,
            timeZoneOffset: Float,
            onComplete: ((User) -> Unit)? = null,
            onError: ((String) -> Unit)? = null
    ) {
        val url =
                context.getString(R.string.base_server_url) + context.getString(R.string.user_endpoint) + userId
        // Only the two time zone fields are sent, nested under a literal "user" key, so other user
        // fields are not included in this request.
        val body = JsonObject().apply {
            addProperty("time_zone", timeZone)
            addProperty("time_zone_offset", timeZoneOffset)
        }
        val jsonObject = JsonObject()
        jsonObject.add("user", body)
        val request = AsyncRequest(
                Request.Method.PUT,
                url,
                jsonObject,
                { response ->
                    onComplete?.invoke(User.fromJson(context, response))
                },
                { error ->
                    onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun requestUpdateMeasurementSystem(
            context: Context,
            userId: Int,
            usMeasurementSystem: Boolean,
            onComplete: ((User) -> Unit)? = null,
            onError: ((String) -> Unit)? = null
    ) {
        val url =
                context.getString(R.string.base_server_url) + context.getString(R.string.user_endpoint) + userId
        val body = JsonObject().apply {
            // toJsonTree of a Boolean yields a JSON true or false primitive, sent nested under
            // "user" like the time zone update.
            add("us_measurement_system", Gson().toJsonTree(usMeasurementSystem))
        }
        val jsonBody = JsonObject()
        jsonBody.add("user", body)
        val request = AsyncRequest(
                Request.Method.PUT,
                url,
                jsonBody,
                { response ->
                    onComplete?.invoke(User.fromJson(context, response, R.string.current_user_wrapper))
                },
                { error ->
                    onError?.invoke(ErrorMessageUtils.getErrorMessage(error))
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun syncRequestSettings(context: Context, onComplete: ((Settings) -> Unit)? = null) {
        val url =
                context.getString(R.string.base_server_url) + context.getString(R.string.settings_endpoint)
        // No listeners are passed because syncRequest reads the result from the tickle's response
        // and calls onResponse itself.
        val request = JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                null,
                null
        )
        // auth is left at false, so this request gets no headers and no custom retry policy.
        syncRequest(
                context,
                request,
                onResponse = { response ->
                    onComplete?.invoke(Settings.fromJson(context, response))
                }
        )
    }

    @JvmStatic
    fun syncRequestWeeklyModules(context: Context, onComplete: (Programme) -> Unit) {
        val url =
                context.getString(R.string.base_server_url) + context.getString(R.string.weekly_modules_endpoint)
        val request = JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                null,
                null
        )
        syncRequest(
                context,
                request,
                true,
                onResponse = { response ->
                    onComplete(Gson().fromJson(response, Programme::class.java))
                }
        )
    }

    @JvmStatic
    fun syncRequestCommunityManagers(context: Context, onComplete: (List<User>) -> Unit) {
        val url =
            context.getString(R.string.base_server_url) + context.getString(R.string.community_manager_endpoint)
        val request = JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                null,
                null
        )
        syncRequest(
                context,
                request,
                true,
                onResponse = { response ->
                    val users = Gson().fromJson(response.getAsJsonArray("users"), Array<User>::class.java).asList()
                    onComplete(users.filterNot { user -> user.profileImageUrl.equals("/images/profile/missing-profile-image.svg", true) })
                }
        )
    }

    @JvmStatic
    fun pushNotificationInteractedWith(context: Context, userId: Int, notificationBatchId: String, token: String){
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.push_notifications_endpoint)
        val body = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("notification_batch", notificationBatchId)
            addProperty("fcm_token", token)
        }
        val request = AsyncRequest(
                Request.Method.POST,
                url,
                body,
                { response ->
                    Log.d(TAG, "Marked push notification as interacted with")
                },
                { error ->
                    Log.d(TAG, "${error.networkResponse?.statusCode} Unable to mark push notification as interacted with")
                }
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    @JvmStatic
    fun updateDeviceSessionFirebaseDeviceToken(context: Context, token: String){
        val url = context.getString(R.string.base_server_url) + context.getString(R.string.device_session_firebase_device_token_endpoint)
        val body = JsonObject().apply {
            addProperty("token", token)
        }

        val request = AsyncRequest(
                Request.Method.PATCH,
                url,
                body,
                { response ->
                    Log.d(TAG, "Updated Firebase device token")
                },
                { error ->
                    if(error.networkResponse?.statusCode != 401){
                        Log.d(TAG, "${error.networkResponse?.statusCode} Unable to update Firebase device token")
                    }
                },
                true
        )
        RequestSingleton.getInstance(context).addToRequestQueue(request)
    }

    /**
     * Runs the request through a VolleyTickle and reads the response returned by start(), calling
     * onResponse only for a 200 reply; with auth it first attaches headers and a retry policy.
     */
    private fun syncRequest(context: Context, request: JsonObjectRequest, auth: Boolean = false, onResponse: (JsonObject) -> Unit) {
        if (auth) {
            // The header provider is looked up by class name from two string resources; if that
            // lookup returns null or instantiation throws, headers stays null and every put and
            // remove below is skipped.
            val headerSingleton = ClassFactory.getClass(
                    R.string.network_path,
                    R.string.header_singleton_path,
                    context
            )
            var headers: HashMap<String, String>? = null
            headerSingleton?.let {
                try {
                    val instance = it.newInstance() as HeaderSingleton
                    headers = instance.getHeaders()
                } catch (e: InstantiationException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            }

            val accessToken = UserSingleton.getInstance().accessToken
            if (accessToken == null) {
                // With no stored token the signing headers are removed, so the request carries the
                // provider's other headers only.
                headers?.remove("Authentication")
                headers?.remove("Access-Timestamp")
            } else {
                // Signs the request with a SHA-256 digest of the secret and the current timestamp
                val date = Date()
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                val formattedTimestamp = sdf.format(date)
                val digest = MessageDigest.getInstance("SHA-256")
                val authDigest: ByteArray = digest.digest(
                        (accessToken.secret + formattedTimestamp).toByteArray(
                                charset("UTF-8")
                        )
                )
                // A SHA-256 digest is 32 bytes, which Base64 encodes as 44 characters including
                // padding; NO_WRAP keeps it free of line breaks so it fits in one header.
                val encodedDigest = Base64.encodeToString(authDigest, Base64.NO_WRAP)
                // The header value is the token, one space, then the encoded digest, for example
                // token "abc" and digest "XYZ=" give "abc XYZ=".
                val authHeaderValue = accessToken.token + " " + encodedDigest

                headers?.put("Authentication", authHeaderValue)
                // The timestamp sent must be the same string that was hashed, so the server can
                // recompute the digest from the secret.
                headers?.put("Access-Timestamp", formattedTimestamp)
            }

            // Zero retries with a 1.0 multiplier means one attempt with a 60-second timeout.
            request.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    0,
                    1.0f
            )

            // Assigned even when null, when no header provider could be created.
            request.headers = headers
        }
        // A fresh tickle is made for each call and is separate from the RequestSingleton queue.
        val tickle = VolleyTickle.newRequestTickle(context, null)
        tickle.add(request)
        val response = tickle.start()
        // Any status other than 200, such as 201 or 204, skips onResponse without an error, so the
        // caller's callback never runs.
        if(response.statusCode == 200){
            val jsonString = VolleyTickle.parseResponse(response)
            val jsonElem = JsonParser.parseString(jsonString)
            // The body must be a JSON object; a top-level array or primitive makes asJsonObject
            // throw here.
            val jsonObj = jsonElem.asJsonObject
            onResponse(jsonObj)
        }
    }
}
