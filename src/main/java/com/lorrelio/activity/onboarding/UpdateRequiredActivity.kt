/*
 * Loads the address passed in the launching intent's "url" extra into a WebView. It calls
 * showLoading(true) just after the load starts, and the callback given to
 * WebViewUtils.configureWebView calls showLoading(false).
 */
package com.lorrelio.activity.onboarding

import android.os.Bundle
import android.webkit.WebView
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.utils.WebViewUtils

class UpdateRequiredActivity : LorreLioActivity() {
    private var webview: WebView? = null
    private lateinit var url: String
    companion object { val TAG: String = UpdateRequiredActivity::class.java.simpleName }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_required)

        webview = findViewById(R.id.content)
        // The cast throws if the intent has no "url" extra, so every caller must supply it.
        url = intent.getStringExtra("url") as String

        configureWebview()
    }

    private fun configureWebview() {
        WebViewUtils.configureWebView(this, webview) {
            showLoading(false)
        }
        WebViewUtils.load(this, webview, url)
        showLoading(true)
    }
}
