/*
 * Prepares WebViews and builds the URLs and headers they load. configureWebView turns on
 * JavaScript and third-party cookies, and installs a client that reports finished pages. load then
 * resolves a relative path against the base server URL and sends it with the headers from
 * additionalHttpHeaders plus an Accept of text/html. Those headers always carry the app version.
 * When authentication is requested and a user access token exists, they also carry a signed
 * Authentication value and its timestamp.
 */
package com.lorrelio.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorrelio.R
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

object WebViewUtils {

    fun configureWebView(activity: Activity?, webView: WebView?, onPageFinished: ((url: String) -> Unit)?) {
        webView?.settings?.run {
            javaScriptEnabled = true
        }

        setupCookieManager(webView)

        // Only the page-finished callback is passed, so the history and URL-override hooks of
        // buildClient stay null for WebViews set up here.
        webView?.webViewClient = buildClient(activity, onPageFinished)
    }

    fun load(context: Context, webView: WebView?, partialURL: String) {

        val fullUrl = normalizePath(context, partialURL)
        val headers = additionalHttpHeaders()
        headers["Accept"] = "text/html"

        // A null webView makes this call a no-op, but the URL is still logged below.
        webView?.loadUrl(fullUrl, headers)

        Log.d("WebViewUtils", String.format("Opening url: %s", fullUrl))
    }

    fun setupCookieManager(webView: WebView?) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }

    @Suppress("LongParameterList")
    fun buildClient(activity: Activity?,
                    onPageFinished: ((url: String) -> Unit)? = null,
                    onHistoryChanged: ((canGoBack: Boolean, canGoForward: Boolean) -> Unit)? = null,
                    shouldOverrideUrlLoading: ((url: String) -> Boolean)? = null): WebViewClient {
        return MelonWebViewClient(activity, onPageFinished, onHistoryChanged, shouldOverrideUrlLoading)
    }

    fun normalizePath(context: Context, path: String): String {

        val uri = Uri.parse(path)

        return when (uri.scheme) {
            null -> context.getString(R.string.base_server_url) + path.removePrefix("/")
            else -> path
        }
    }

    @Suppress("WildcardImport")
    fun additionalHttpHeaders(authenticated: Boolean = true): LinkedHashMap<String, String> {
        var headers: LinkedHashMap<String, String> = LinkedHashMap()

        // Drops any suffix from the first dash on, so "3.66.2-beta" would give "3.66.2". With no
        // dash, replaceAfter leaves the string as it is.
        val versionString = "3.66.2".replaceAfter("-", "").replace("-", "")
        headers["Melon-App-Version"] = "Android/$versionString"

        if (authenticated) {
            UserSingleton.instance.accessToken?.let {
                val iso8601DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                                                         Locale.US).format(Date())
                // Signature is SHA-256 of the token secret followed by the timestamp
                val bytes = MessageDigest.getInstance("SHA-256")
                    .digest((it.secret + iso8601DateFormat).toByteArray())
                val auth = Base64.encodeToString(bytes, Base64.NO_WRAP)

                headers["Authentication"] = "${it.token} $auth"
                // The same formatted string that went into the digest is sent here, so both
                // headers describe one instant in the device's local time zone.
                headers["Access-Timestamp"] = iso8601DateFormat
            }
        }

        return headers
    }
}
