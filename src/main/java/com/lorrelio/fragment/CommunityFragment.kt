/*
 * Web-backed community feed: it loads the normalized "posts" path and reports no screen view name.
 * On pull-to-refresh it returns a script that dispatches refreshCommunityEvent on window.
 */
package com.lorrelio.fragment

import com.lorrelio.utils.WebViewUtils

class CommunityFragment : MelonWebAbstractFragment() {

    override fun initialUrl(): String {
        return WebViewUtils.normalizePath(context!!, "posts")
    }

    override fun screenView(): String? {
        return null
    }

    override fun onPullToRefresh(): String? {
        return "(function() { window.dispatchEvent(refreshCommunityEvent); })();"
    }


    companion object {
        fun newInstance(): CommunityFragment {
            val frag = CommunityFragment()
            frag.topLevelFragment = true
            frag.replaceSideMenuAndSupportBackButton = false
            return frag
        }
    }
}
