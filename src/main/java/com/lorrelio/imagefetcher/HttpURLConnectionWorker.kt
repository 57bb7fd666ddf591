/*
 * Requests are made in two steps. getConnection opens a connection and sets timeouts, redirect
 * policy, user agent, extra headers and any cookies from the jar. getResponse then sends it, saves
 * cookies from the reply and wraps status, headers and body. Both steps pass failures through the
 * main-thread check and otherwise wrap them in HTTPException.
 */
package com.lorrelio.imagefetcher

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpURLConnectionWorker(private val userAgent: String) : HTTPWorker() {

    private var jar: CookieJar? = null

    override fun setCookieJar(cookieJar: CookieJar) {
        jar = cookieJar
    }

    @Throws(HTTPException::class)
    fun getConnection(uri: String, method: String): HttpURLConnection {
        try {
            val connection = URL(uri).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = SOCKET_OPERATION_TIMEOUT
            connection.readTimeout = SOCKET_OPERATION_TIMEOUT
            connection.instanceFollowRedirects = followRedirects
            connection.setRequestProperty("User-Agent", userAgent)
            // These are set after User-Agent, so a User-Agent entry in headers replaces it.
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }
            jar?.addCookies(connection)
            return connection
        } catch (e: Exception) {
            throwIfNetworkOnMainThreadException(e)
            throw HTTPException(e)
        }
    }

    /**
     * Error statuses are returned like any other, with the error body. With body=true the body is
     * read in full and the connection released; otherwise the caller reads and closes the stream.
     */
    @Throws(HTTPException::class)
    fun getResponse(connection: HttpURLConnection, body: Boolean): HTTPResponse {
        try {
            val code = connection.responseCode
            val fields = connection.headerFields
            // Cookies are saved before the body is read, error responses included.
            jar?.storeCookies(connection)
            // Status codes that isErrorResponseCode accepts read from errorStream, which may be
            // null when there is no body.
            var stream = if (isErrorResponseCode(code)) connection.errorStream else connection.inputStream
            if (body && stream != null) {
                val bytes = IOUtils.readToByteArray(stream)
                IOUtils.silentlyClose(stream)
                // The bytes are already in memory, so the connection can be released at once.
                connection.disconnect()
                stream = ByteArrayInputStream(bytes)
            }
            return HTTPResponse(code, fields, stream)
        } catch (e: Exception) {
            throwIfNetworkOnMainThreadException(e)
            throw HTTPException(e)
        }
    }
}
