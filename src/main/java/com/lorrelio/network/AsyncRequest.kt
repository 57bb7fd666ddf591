/*
 * Volley request that sends an optional JSON body and parses responses into a Gson JsonElement for
 * a Kotlin callback. Headers start empty and are supplied through setHeaders by RequestSingleton
 * before queuing. On success, parseNetworkResponse first stores the session cookie in
 * CookieSingleton and asks RequestSingleton to rebuild its shared header map, then decodes the
 * body. On failure, deliverError intercepts a 422 carrying an update url and a 401 that isn't
 * ignored, opening an app screen instead of calling the error callback; other errors reach the
 * callback unchanged.
 */
package com.lorrelio.network

import android.content.Intent

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.error.ParseError
import com.android.volley.error.VolleyError
import com.android.volley.request.JsonRequest
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.extensions.showMessage
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton

import java.util.HashMap

class AsyncRequest : JsonRequest<JsonElement> {

    /**
     * Empty until setHeaders replaces it; getHeaders hands this same map to Volley when the
     * request is sent.
     */
    private var headers: MutableMap<String, String> = HashMap()

    /**
     * When true, a 401 skips the login redirect and goes to the error callback like any other
     * error.
     */
    private var ignore401 = false

    /**
     * params becomes the body through toString, and null sends no body; this constructor leaves
     * ignore401 false.
     */
    constructor(
        method: Int,
        url: String,
        params: JsonElement?,
        responseCallback: (JsonElement) -> Unit,
        errorCallback: (VolleyError) -> Unit) : super(method, url, params?.toString(), Response.Listener<JsonElement> { responseCallback(it) }, Response.ErrorListener { errorCallback(it) })




    constructor(
        method: Int, url: String, params: JsonElement?,
        responseCallback: (JsonElement) -> Unit,
        errorCallback: (VolleyError) -> Unit,
        ignore401: Boolean )
    : super(
        method,
        url, params?.toString(),
        Response.Listener { responseCallback(it) },
        Response.ErrorListener { errorCallback(it) }) {
        this.ignore401 = ignore401
    }


    override fun getHeaders(): MutableMap<String, String> {
        return headers
    }

    override fun deliverError(error: VolleyError) {
        // 422 with a "url" in the body means the app must be updated
        if (error.networkResponse?.statusCode == 422) {
            // If the body can't be decoded, json stays null and the error falls through to the
            // later checks and then the error callback.
            var json : String? = null
            try {
                val data = error.networkResponse.data
                var charsetName = HttpHeaderParser.parseCharset(error.networkResponse.headers)
                json = String(data!!, charset(charsetName))

            } catch (e: Exception) {}

            if (json != null) {
                // A body that is no JSON object, or whose url is no string, counts as having no url.
                var url: String? = try {
                    val jsonObject = JsonParser.parseString(json).asJsonObject
                    if (jsonObject.get("url") != null) jsonObject.get("url").asString else null
                } catch (e: Exception) {
                    null
                }
                // An empty url also falls through; otherwise the update screen replaces the whole
                // task and the error callback is never called.
                if (url != null && url.count() > 0) {
                    val intent = IntentUtils.getIntent(LorreLioApplication.context, R.string.update_required_path)
                    intent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("url", url)
                    LorreLioApplication.context.startActivity(intent)
                    return
                }
            }
        }

        // A 422 never matches here. The login screen gets the current user's email, which may be
        // null, and the error callback is skipped.
        if (error.networkResponse?.statusCode == 401 && !ignore401) {
            val intent = IntentUtils.getIntent(LorreLioApplication.context, R.string.login_path)
            showMessage("Not signed in, please try again.")
            intent!!.putExtra("email", UserSingleton.instance.user?.email)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            LorreLioApplication.context.startActivity(intent)
            return
        }

        super.deliverError(error)
    }
    override fun parseNetworkResponse(response: NetworkResponse): Response<JsonElement> {
        // Only the _melon_session part of Set-Cookie is kept. If it is absent, cookie
        // becomes null and no cookie is stored.
        var cookie = response.headers["Set-Cookie"]
        var melonSession : String? = null
        if (cookie != null) {
            // A segment matches only if it starts exactly with the name, so "_melon_session=X;
            // path=/; HttpOnly" yields "_melon_session=X".
            melonSession = cookie.split(";").find { it.startsWith("_melon_session=") }
            cookie = melonSession
        }
        if (cookie != null) {
            CookieSingleton.setCookie(melonSession!!)
            // Rebuilds the shared header map so requests queued later carry the new cookie, while
            // copies already given to queued requests keep the old one; skipped if the singleton
            // was never created.
            RequestSingleton.getInstance()?.refreshHeaders()
        }
        // A null body or an unknown charset name ends in a ParseError response instead of a throw.
        val json : String = try {
            val data: ByteArray? = response.data
            var charsetName = HttpHeaderParser.parseCharset(response.headers)

            String(data!!, charset(charsetName))
        } catch (e: Exception) {
            return Response.error(ParseError(e))
        }

        return Response.success<JsonElement>(
            JsonParser.parseString(json),
            HttpHeaderParser.parseCacheHeaders(response))

    }

    override fun setHeaders(headers: MutableMap<String, String>) {
        this.headers = headers
    }

    companion object {
        val TAG: String = AsyncRequest::class.java.simpleName
    }
}
