/*
 * Configures the inherited WebViewActivity for onboarding by writing the normalized page URL,
 * title and display flags into its own intent as extras.
 */
package com.lorrelio.activity.onboarding

import android.os.Bundle
import com.lorrelio.R
import com.lorrelio.activity.WebViewActivity
import com.lorrelio.utils.WebViewUtils

open class OnBoardActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("url", WebViewUtils.normalizePath(this, getString(R.string.onboarding_webview_endpoint)))
        intent.putExtra("authenticate", true)
        intent.putExtra("title", getString(R.string.start_title))
        intent.putExtra("shouldSlideRight", false)
        intent.putExtra("replaceSideMenuAndSupportBackButton", true)
        // All extras are in place before super.onCreate runs.
        super.onCreate(savedInstanceState)
    }
}
