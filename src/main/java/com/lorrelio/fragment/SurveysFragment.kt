/*
 * Shows surveys in the shared web fragment, always as a top-level fragment; a URL passed to
 * newInstance replaces the default "surveys" path, the result is normalized through WebViewUtils,
 * and no screen view name is given.
 */
package com.lorrelio.fragment

import com.lorrelio.utils.WebViewUtils

class SurveysFragment : MelonWebAbstractFragment() {
    companion object {
        fun newInstance(url: String? = null): SurveysFragment {
            val fragment = SurveysFragment()
            fragment.url = url
            fragment.topLevelFragment = true
            return fragment
        }
    }

    var url: String? = null

    override fun initialUrl(): String? {
        return WebViewUtils.normalizePath(requireContext(), url ?: "surveys")
    }

    override fun screenView(): String? {
        return null
    }
}
