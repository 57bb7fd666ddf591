/*
 * Shows one weekly module's content in a WebView, loading the endpoint formatted with the module's
 * id. The module is looked up from the "weekly_module" extra, which defaults to 1. If that lookup
 * fails, the first module is used. A loading indicator is shown until the web client's callback
 * hides it, and the page is reloaded on every resume.
 */
package com.lorrelio.activity.programme

import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.activity.WebViewActivity
import com.lorrelio.extensions.slideClose
import com.lorrelio.manager.ProgrammeManager
import com.lorrelio.model.programme.WeeklyModule
import com.lorrelio.utils.WebViewUtils

class WeeklyModuleActivity : LorreLioActivity() {
    private var webView: WebView? = null
    private var shouldSlideRight = true
    private var weeklyModule: WeeklyModule? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        weeklyModule = ProgrammeManager.getInstance().getWeeklyModule(intent.getIntExtra("weekly_module", 1))
        if (weeklyModule == null) {
            // When the lookup misses, at least one module is needed here: an empty list throws,
            // and a null list leaves the id null in the endpoint.
            weeklyModule = ProgrammeManager.getInstance().weeklyModules?.get(0)
        }

        shouldSlideRight = intent.getBooleanExtra("shouldSlideRight", true)
        setupToolbar(true, false)

        webView = findViewById(R.id.content)
        // This is set up before loadUrl, so it is in place for the first request.
        WebViewUtils.setupCookieManager(webView)
        try {
            // Any exception while building the client is ignored, leaving the WebView's default
            // client, which never runs the callback that hides loading.
            webView?.webViewClient = WebViewUtils.buildClient(this, { showLoading(false) })
        } catch (e: Exception) {

        }
        webView?.settings?.javaScriptEnabled = true
        val endPoint = WebViewUtils.normalizePath(LorreLioApplication.getContext(), getString(R.string.weekly_modules_content_endpoint, weeklyModule?.id))
        webView?.loadUrl(endPoint, WebViewUtils.additionalHttpHeaders(true))
        showLoading(true)
        Log.d(WebViewActivity.TAG, String.format("Opening url: %s", endPoint))
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the first display reloads the page straight
        // after the initial loadUrl.
        webView?.reload();
    }

    override fun onBackPressed() {
        super.onBackPressed()
        if (shouldSlideRight) {
            slideClose()
        }
    }
}
