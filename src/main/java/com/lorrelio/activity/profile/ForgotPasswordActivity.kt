/*
 * Opens the server's password reset page in the shared web view screen, with authentication on and
 * a right-slide transition. The extras are written before super.onCreate, so they are already on
 * the intent when the base class runs.
 */
package com.lorrelio.activity.profile

import android.os.Bundle
import com.lorrelio.R
import com.lorrelio.activity.WebViewActivity
import com.lorrelio.utils.WebViewUtils

class ForgotPasswordActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("url", WebViewUtils.normalizePath(this, "users/password/new"))
        intent.putExtra("authenticate", true)
        intent.putExtra("title", getString(R.string.forgot_password))
        intent.putExtra("shouldSlideRight", true)
        intent.putExtra("replaceSideMenuAndSupportBackButton", true)
        super.onCreate(savedInstanceState)
    }
}
