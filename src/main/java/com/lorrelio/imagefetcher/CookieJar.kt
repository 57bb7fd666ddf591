package com.lorrelio.imagefetcher

import android.content.Context
import java.net.CookieManager
import java.net.HttpURLConnection

/**
 * In-memory cookies for image requests: kept from responses and sent back to the same host.
 */
class CookieJar(ctx: Context) {

    private val cookieManager = CookieManager()

    fun addCookies(connection: HttpURLConnection) {
        val cookies = cookieManager.get(connection.url.toURI(), emptyMap())
        for ((name, values) in cookies) {
            // The manager only answers with "Cookie"; an empty list adds nothing.
            if (values.isNotEmpty()) connection.addRequestProperty(name, values.joinToString("; "))
        }
    }

    fun storeCookies(connection: HttpURLConnection) {
        cookieManager.put(connection.url.toURI(), connection.headerFields)
    }
}
