/*
 * Shows the community guidelines page in the inherited web view screen by writing its url,
 * no-authentication, title and slide extras into the intent before super.onCreate reads them.
 */
package com.lorrelio.activity

import android.os.Bundle

import com.lorrelio.R

class CommunityGuidelinesActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("url", getString(R.string.base_server_url) + getString(R.string.community_guide_endpoint))
        intent.putExtra("authenticate", false)
        intent.putExtra("title", getString(R.string.community_guidelines))
        intent.putExtra("shouldSlideRight", true)
        super.onCreate(savedInstanceState)
    }
}
