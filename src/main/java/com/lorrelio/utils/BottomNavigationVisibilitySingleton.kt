/*
 * Hides and shows the bottom navigation bar through one lazily created shared instance, animating
 * the height of bottom_navigation_and_shadow and the bottom margin of app_content, both found from
 * the given view's root. The bar's full height is cached the first time a call sees it laid out
 * with a positive height, and until then nothing is animated. visible stops repeated hides or
 * shows, and webViewCausedHide records the flag passed to the latest hide.
 */
package com.lorrelio.utils

import android.view.View
import android.view.ViewGroup

import com.lorrelio.R
import com.lorrelio.extensions.animateBottomMargin
import com.lorrelio.extensions.animateHeight
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible

class BottomNavigationVisibilitySingleton private constructor() {

    companion object {
        private var instance: BottomNavigationVisibilitySingleton? = null

        @Synchronized
        fun getInstance(): BottomNavigationVisibilitySingleton {
            if (instance == null) {
                instance = BottomNavigationVisibilitySingleton()
            }

            return instance!!
        }
    }

    var visible = true
        private set
    /**
     * -1 means the bar has not yet been measured, and both calls check for it before animating.
     */
    private var bottomNavAndShadowHeight = -1
    var webViewCausedHide = false
        private set

    fun showBottomNavigation(view: View, duration: Long = 200) {
        val appContent = view.rootView.findViewById<ViewGroup>(R.id.app_content)
        val bottomNavAndShadow = view.rootView.findViewById<View>(R.id.bottom_navigation_and_shadow)

        if (bottomNavAndShadowHeight != -1) {
            if (!visible) {
                visible = true
                view.makeVisible()
                bottomNavAndShadow.animateHeight(bottomNavAndShadowHeight, duration)
                appContent.animateBottomMargin(bottomNavAndShadowHeight, duration)
                webViewCausedHide = false

            }
        } else {
            if (bottomNavAndShadow.height > 0) {
                bottomNavAndShadowHeight = bottomNavAndShadow.height
            }
        }
    }

    fun hideBottomNavigation(view: View, duration: Long = 200, webViewCaused: Boolean = false) {
        val appContent = view.rootView.findViewById<ViewGroup>(R.id.app_content)
        val bottomNavAndShadow = view.rootView.findViewById<View>(R.id.bottom_navigation_and_shadow)

        if (bottomNavAndShadowHeight == -1) {
            if (bottomNavAndShadow.height > 0) {
                bottomNavAndShadowHeight = bottomNavAndShadow.height
            }
        }

        // Unlike show, a hide can capture the height and then hide within the same call.
        if (bottomNavAndShadowHeight != -1 && visible) {
            visible = false
            view.makeGone()
            bottomNavAndShadow.animateHeight(0, duration)
            appContent.animateBottomMargin(0, duration)
            webViewCausedHide = webViewCaused
        }
    }
}
