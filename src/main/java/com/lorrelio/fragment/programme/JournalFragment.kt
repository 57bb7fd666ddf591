/*
 * Supplies a top-level web fragment whose start URL is the "journal" path resolved by
 * WebViewUtils, and which reports no screen-view name.
 */
package com.lorrelio.fragment.programme

import android.content.Context
import com.lorrelio.fragment.MelonWebAbstractFragment
import com.lorrelio.utils.WebViewUtils

class JournalFragment : MelonWebAbstractFragment() {
    override fun initialUrl(): String {
        return WebViewUtils.normalizePath(context as Context, "journal")
    }

    override fun screenView(): String? {
        return null
    }

    companion object {

        fun newInstance(): JournalFragment {
            val journalFragment = JournalFragment()
            // Only instances built through newInstance are flagged as top-level.
            journalFragment.topLevelFragment = true
            return journalFragment
        }
    }
}
