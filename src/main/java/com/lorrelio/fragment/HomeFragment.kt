/*
 * Web-backed home screen: it loads the normalized "home" path, reports no screen view name, and is
 * created as a top-level fragment.
 */
package com.lorrelio.fragment

import com.lorrelio.utils.WebViewUtils

class HomeFragment : MelonWebAbstractFragment() {

    override fun initialUrl(): String {
        return WebViewUtils.normalizePath(context!!, "home")
    }

    override fun screenView(): String? {
        return null
    }

    companion object {
        fun newInstance(): HomeFragment {
            val frag = HomeFragment()
            frag.topLevelFragment = true
            return frag
        }
    }
}
