/*
 * Shows a web page inside a WebView, taking its address from the launching intent and falling back
 * to "resources" when the extra is absent. onCreate sets up the view and starts the load with a
 * loading indicator that the configureWebView callback turns off. onResume reloads the page, and
 * onDestroy tears the WebView down.
 */
package com.lorrelio.activity.resource

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.utils.WebViewUtils

class ResourceDetailActivity : LorreLioActivity() {

    private lateinit var resourceUrl: String
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.resourceUrl = intent.getStringExtra(ARG_RESOURCE_URL) ?: "resources"
        this.setContentView(R.layout.activity_web_view)
        this.setupToolbar(isHome = true, showDone = false, titleStringId = R.string.resources)
        this.showExitButton(true)
        this.webView = findViewById(R.id.content)
        WebViewUtils.configureWebView(this, this.webView) { this.showLoading(false) }
        WebViewUtils.load(this, this.webView, this.resourceUrl)
        this.showLoading(true)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the one right after onCreate, so the first page is
        // loaded and then reloaded at once.
        this.webView?.reload()
    }

    override fun onDestroy() {
        val web = this.webView
        if (web != null) {
            val parent = web.parent as? ViewGroup
            parent?.removeView(web)
            web.removeAllViews()
            web.destroy()
        }

        super.onDestroy()
    }

    companion object {
        val TAG = ResourceDetailActivity::class.java.simpleName
        const val ARG_RESOURCE_URL = "resource_url"
    }
}
