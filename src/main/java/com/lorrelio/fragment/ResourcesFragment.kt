/*
 * Shows the resources section in the shared web fragment, opening either the favorites page or the
 * resource categories, and reports the ga_screen_resource_categories string as its screen view.
 */
package com.lorrelio.fragment

import com.lorrelio.R
import com.lorrelio.utils.WebViewUtils

class ResourcesFragment : MelonWebAbstractFragment() {
    companion object {
        fun newInstance(): ResourcesFragment {
            val fragment = ResourcesFragment()
            fragment.replaceSideMenuAndSupportBackButton = false
            return fragment
        }


        /**
         * Both factories turn off replaceSideMenuAndSupportBackButton; only this one marks the
         * fragment as top-level and can start on the favorites path.
         */
        fun newInstanceTopFragment(openOnFavorites: Boolean = false): ResourcesFragment {
            val fragment = ResourcesFragment()
            fragment.topLevelFragment = true
            fragment.replaceSideMenuAndSupportBackButton = false
            fragment.openOnFavorites = openOnFavorites
            return fragment
        }
    }

    private var openOnFavorites: Boolean = false

    override fun initialUrl(): String? {
        return WebViewUtils.normalizePath(requireContext(), if (openOnFavorites) "resources/favorites" else "resources")
    }

    override fun screenView(): String? {
        return context?.getString(R.string.ga_screen_resource_categories)
    }
}
