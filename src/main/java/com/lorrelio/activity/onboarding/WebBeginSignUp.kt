/*
 * Shows a web sign-up page in a WebView below a toolbar with an exit button. The page address
 * comes from a string resource. It uses the same pattern as the update screen: load the page, call
 * showLoading(true), and let the configure callback call showLoading(false).
 */
package com.lorrelio.activity.onboarding

import android.os.Bundle
import android.webkit.WebView
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.utils.WebViewUtils

class WebBeginSignUp : LorreLioActivity() {
    private var webview: WebView? = null
    private lateinit var url: String
    companion object { val TAG: String = WebBeginSignUp::class.java.simpleName }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = getString(R.string.begin_web_sign_up_endpoint)

        setContentView(R.layout.activity_web_view)
        setupToolbar(true, false, R.string.begin_web_sign_up)
        showExitButton(true)

        webview = findViewById(R.id.content)
        configureWebView()
    }

    private fun configureWebView() {
        WebViewUtils.configureWebView(this, webview) {
            showLoading(false)
        }
        WebViewUtils.load(this, webview, url)
        showLoading(true)
    }

    override fun onResume() {
        super.onResume()

        // onResume also runs right after onCreate, so the first display reloads the page that was
        // just requested. Later resumes refresh it when the user returns to this screen.
        webview?.reload()
    }
}
