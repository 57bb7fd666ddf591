/*
 * Web-backed help screen: it loads the normalized "help" path and reports no screen view name.
 * newInstance marks it top-level and sets replaceSideMenuAndSupportBackButton to true.
 */
package com.lorrelio.fragment

import com.lorrelio.utils.WebViewUtils

class INeedHelpFragment : MelonWebAbstractFragment() {

    override fun initialUrl(): String {
        return WebViewUtils.normalizePath(context!!, "help")
    }

    override fun screenView(): String? {
        return null
    }

    companion object {
        fun newInstance(): INeedHelpFragment {
            val frag = INeedHelpFragment()
            frag.topLevelFragment = true
            frag.replaceSideMenuAndSupportBackButton = true
            return frag
        }
    }
}
