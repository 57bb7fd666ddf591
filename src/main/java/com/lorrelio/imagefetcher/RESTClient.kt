/*
 * Issues HTTP GET requests through an HttpURLConnectionWorker built from the default user agent,
 * and exposes that worker's headers. A CookieJar held in the companion object is created by the
 * first client constructed and shared by every later one. get adds optional If-Modified-Since and
 * If-None-Match headers, then reads the response. On a 301, 302 or 303 it follows the Location
 * header once.
 */
package com.lorrelio.imagefetcher

import android.content.Context
import java.net.HttpURLConnection

class RESTClient private constructor(
    ctx: Context,
    private val worker: HttpURLConnectionWorker
) {

    constructor(ctx: Context) : this(ctx, UserAgent.getDefault())

    private constructor(ctx: Context, userAgent: String) : this(
        ctx,
        HttpURLConnectionWorker(userAgent)
    )

    val headers: Map<String, String>
        get() {
            return worker.headers
        }

    init {
        if (cookieJar == null) {
            cookieJar = CookieJar(ctx)
        }
    }

    @Throws(HTTPException::class)
    fun getInputStream(uri: String): HTTPResponse {
        // Sends an unconditional request with body set to false, but a followed redirect still
        // uses body true.
        return get(uri, -1L, null, false)
    }

    @Throws(HTTPException::class)
    private fun get(
        uri: String,
        ifModifiedSince: Long = -1L,
        etag: String? = null,
        body: Boolean = true
    ): HTTPResponse {
        val connection = worker.getConnection(uri, "GET")
        if (ifModifiedSince > 0) connection.setIfModifiedSince(ifModifiedSince)
        if (etag != null) connection.addRequestProperty("If-None-Match", etag)
        var response = worker.getResponse(connection, body)
        var shouldRetry = false
        // Any code other than the three redirects, 200 included, is returned unchanged.
        when (response.code) {
            HttpURLConnection.HTTP_OK -> {
            }
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER -> {
                shouldRetry = true
            }
        }
        // Follow the redirect target once
        if (shouldRetry) {
            // This request uses defaults: no conditional headers and body=true, whatever this call
            // passed. A further redirect is returned as it is.
            response = worker.getResponse(worker.getConnection(response.getHeaderString("Location"), "GET"), true)
        }
        return response

    }

    companion object {
        @Volatile
        private var cookieJar: CookieJar? = null
    }

}
