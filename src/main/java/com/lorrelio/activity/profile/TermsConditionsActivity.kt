/*
 * Shows the terms page, built from the base server URL plus the terms endpoint, in the shared web
 * view without authentication. The extras are set before super.onCreate runs.
 */
package com.lorrelio.activity.profile

import android.os.Bundle
import com.lorrelio.R
import com.lorrelio.activity.WebViewActivity

class TermsConditionsActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val url = resources.getString(R.string.base_server_url) + resources.getString(R.string.terms_endpoint)
        intent.putExtra("url", url)
        intent.putExtra("authenticate", false)
        intent.putExtra("title", getString(R.string.terms_and_conditions))
        intent.putExtra("shouldSlideRight", true)
        super.onCreate(savedInstanceState)
    }
}
