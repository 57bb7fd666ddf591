/*
 * Construction builds the queue and loads the headers once; refreshHeaders reloads them after a
 * cookie change. The getInstance overload without a context returns null until
 * getInstance(context) has run. Requests are sent uncached with a single attempt, and each is
 * signed with the current user's token unless a token is passed in.
 */
package com.lorrelio.network

import android.content.Context
import android.util.Base64

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.lorrelio.R
import com.lorrelio.model.AccessToken
import com.lorrelio.utils.ClassFactory
import com.lorrelio.utils.UserSingleton

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Holds one Volley queue and one header map for the process. Every queued request is handed a copy
 * of that map, signed for it.
 */
class RequestSingleton private constructor(context: Context) {

    companion object {
        /**
         * Per-request socket timeout in milliseconds, 60 seconds, used when no timeout is given.
         */
        private const val MY_SOCKET_TIMEOUT_MS = 60000

        private var mInstance: RequestSingleton? = null

        @Synchronized
        fun getInstance(context: Context): RequestSingleton {
            if(mInstance == null) {
                mInstance = RequestSingleton(context)
            }
            return mInstance!!
        }

        @Synchronized
        fun getInstance(): RequestSingleton? {
            return mInstance
        }
    }

    private val context: Context = context
    private var mRequestQueue: RequestQueue? = null
    /**
     * Null until refreshHeaders first succeeds; until then addToRequestQueue throws at its
     * non-null assertion.
     */
    private var headers: HashMap<String, String>? = null

    init {
        // Reading the property builds the queue here, at construction, rather than on the first
        // send.
        mRequestQueue = requestQueue
        initHeaders()
    }

    // Redirects are not followed automatically
    val requestQueue: RequestQueue
        get() {
            if (mRequestQueue == null) {
                val stack: HurlStack = object : HurlStack() {
                    override fun createConnection(url: URL): HttpURLConnection {
                        val connection = super.createConnection(url)
                        connection.instanceFollowRedirects = false
                        return connection
                    }
                }
                mRequestQueue = Volley.newRequestQueue(context.applicationContext, stack)
            }
            return mRequestQueue!!
        }

    fun refreshHeaders() {
        // The header class is looked up through ClassFactory from two string resources. A null
        // result or either caught exception leaves headers as they were. Each success swaps in a
        // fresh map, so the auth entries are gone until the next enqueue adds them again.
        val c = ClassFactory.getClass(R.string.network_path, R.string.header_singleton_path, context)
        if (c != null) {
            try {
                headers = (c.newInstance() as HeaderSingleton).getHeaders()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
    }


    private fun initHeaders() {
        refreshHeaders()
    }

    /**
     * JvmOverloads lets Java callers omit the timeout; this overload signs with the current user's
     * access token.
     */
    @JvmOverloads
    fun addToRequestQueue(req: AsyncRequest?,timeout: Int = MY_SOCKET_TIMEOUT_MS) {
        addToRequestQueue(req, UserSingleton.instance.accessToken, timeout)
    }

    fun addToRequestQueue(req: AsyncRequest?, accessToken: AccessToken?) {
        addToRequestQueue(req, accessToken, MY_SOCKET_TIMEOUT_MS)
    }

    private fun addToRequestQueue(req: AsyncRequest?, accessToken: AccessToken?, timeout: Int) {
        if (req == null) return
        // Removing the entries keeps a signature from an earlier signed request out of this
        // request's copy.
        if (accessToken == null) {
            headers?.remove("Authentication")
            headers?.remove("Access-Timestamp")
        } else {
            // Signature is SHA-256 of secret + timestamp
            val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())
            val digest = MessageDigest.getInstance("SHA-256")
            val payload = accessToken.secret + timestamp
            val signature = Base64.encodeToString(digest.digest(payload.toByteArray()), Base64.NO_WRAP)

            // The value is the token, a space, then the Base64 hash without line breaks.
            headers?.put("Authentication", "${accessToken.token} $signature")
            headers?.put("Access-Timestamp", timestamp)
        }

        req.setShouldCache(false)
        // The timeout is in milliseconds; zero retries means a single attempt, so the backoff
        // multiplier has no effect.
        req.setRetryPolicy(DefaultRetryPolicy(timeout,
            0,
            1.0f))

        // This requires headers to have loaded. Each request gets its own copy, so a later request's
        // auth headers never change one already queued.
        req.setHeaders(HashMap(headers!!))
        requestQueue.add(req)
    }
}
