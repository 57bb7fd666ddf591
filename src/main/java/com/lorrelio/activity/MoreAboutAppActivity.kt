package com.lorrelio.activity

import android.os.Bundle

import com.lorrelio.R

class MoreAboutAppActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are set before super.onCreate, which reads them; the about page loads
        // unauthenticated.
        intent.putExtra("url", getString(R.string.base_server_url) + getString(R.string.about_endpoint))
        intent.putExtra("authenticate", false)
        intent.putExtra("title", getString(R.string.more_about_this_app))
        intent.putExtra("shouldSlideRight", true)
        super.onCreate(savedInstanceState)
    }
}
