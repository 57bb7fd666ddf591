/*
 * Uses the normalized "redesigned_content_modules" path as the start URL of a
 * MelonWebAbstractFragment and reports no screen-view name.
 */
package com.lorrelio.fragment

import android.content.Context
import com.lorrelio.utils.WebViewUtils

class MyProgramFragment : MelonWebAbstractFragment() {

    override fun initialUrl(): String {
        return WebViewUtils.normalizePath(context as Context, "redesigned_content_modules")
    }

    override fun screenView(): String? {
        return null
    }

    companion object {
        fun newInstance(): MyProgramFragment {
            val fragment = MyProgramFragment()
            // Each instance built here is flagged as a top-level fragment.
            fragment.topLevelFragment = true

            return fragment
        }
    }
}
