/*
 * Shows a profile web page whose start path comes from the intent, the newInstance argument or
 * "profile". The floating button gets an edit icon, and tapping it opens the edit-profile screen
 * with the current user attached.
 */
package com.lorrelio.fragment

import android.content.Context
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrelio.R
import com.lorrelio.extensions.changeFab
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.WebViewUtils

class ProfileFragment : MelonWebAbstractFragment() {
    private var url: String? = null

    override fun initialUrl(): String {
        // Prefer the url passed in the intent, then the one given to newInstance, then the profile page.
        val initialUrl = activity?.intent?.getStringExtra("url") ?: url ?: "profile"
        return WebViewUtils.normalizePath(context as Context, initialUrl)
    }

    override fun styleFab(fab: FloatingActionButton?) {
        if (fab != null) {
            fab.changeFab(R.color.fab_tint, R.drawable.icon_edit)
        }
    }

    override fun onFabClicked() {
        val intent = IntentUtils.getIntent(activity, R.string.edit_profile_path)
        // The current user from UserSingleton goes along as the "user" extra.
        intent.putExtra("user", UserSingleton.getInstance().user)
        startActivity(intent)
    }

    override fun screenView(): String? {
        return null
    }

    companion object {
        fun newInstance(url: String? = null): ProfileFragment {
            val fragment = ProfileFragment()
            fragment.topLevelFragment = true
            // This is the url that initialUrl falls back to when the activity intent carries no
            // "url" extra.
            fragment.url = url

            return fragment
        }
    }
}
