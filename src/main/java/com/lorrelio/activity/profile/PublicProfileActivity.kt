/*
 * Shows a user's public profile page in the shared web view, with authentication on and no right
 * slide. The extras are written to the intent before super.onCreate runs.
 */
package com.lorrelio.activity.profile

import android.os.Bundle
import com.lorrelio.R
import com.lorrelio.activity.WebViewActivity
import com.lorrelio.utils.WebViewUtils

class PublicProfileActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing ARG_USER_ID extra defaults to 0, which gives the path "users/0".
        intent.putExtra("url", WebViewUtils.normalizePath(this, "users/" + intent.getIntExtra(ARG_USER_ID, 0)))
        intent.putExtra("authenticate", true)
        intent.putExtra("title", getString(R.string.profile))
        intent.putExtra("shouldSlideRight", false)
        intent.putExtra("replaceSideMenuAndSupportBackButton", true)
        super.onCreate(savedInstanceState)
    }

    companion object {
        val TAG: String = PublicProfileActivity::class.java.simpleName
        const val ARG_GA_EVENT_ID = "gaEventId"
        const val ARG_USER_ID = "user_id"
    }

}
