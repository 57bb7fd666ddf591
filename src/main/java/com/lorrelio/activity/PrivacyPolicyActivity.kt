package com.lorrelio.activity

import android.os.Bundle

import com.lorrelio.R

class PrivacyPolicyActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are set before super.onCreate, which reads them; the policy loads unauthenticated.
        intent.putExtra("url", getString(R.string.base_server_url) + getString(R.string.privacy_policy_endpoint))
        intent.putExtra("authenticate", false)
        intent.putExtra("title", getString(R.string.privacy_policy))
        intent.putExtra("shouldSlideRight", true)
        super.onCreate(savedInstanceState)
    }
}
