/*
 * Builds the settings screen from the cached user in UserSingleton, showing or hiding rows and
 * binding a switch for the US measurement system. Its buttons open the remove-me screen and the
 * notification settings web page. Toggling the switch changes the cached user at once, then sends
 * the update and stores whatever user the server returns. A factory flag can open the notification
 * settings as soon as the view is created.
 */
package com.lorrelio.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import com.lorrelio.R
import com.lorrelio.activity.RemoveMeActivity
import com.lorrelio.activity.WebViewActivity
import com.lorrelio.extensions.slideOpen
import com.lorrelio.model.User
import com.lorrelio.network.Api
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.WebViewUtils
import com.rollbar.android.Rollbar

class SettingsFragment : LorreLioFragment(), FragmentLifeCycle {
    companion object {
        fun newInstance(openOnNotificationSettings: Boolean = false): SettingsFragment {
            val fragment = SettingsFragment()
            fragment.openOnNotificationSettings = openOnNotificationSettings
            return fragment
        }
    }

    private var openOnNotificationSettings = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // The user may be null. With no user, the real-name row stays visible and the measurement
        // switch is left unbound.
        val user = UserSingleton.getInstance().user

        // hide my real name
        view.findViewById<View>(R.id.hide_my_real_name_view).visibility = if (user?.privateKeys?.contains("hide_real_name") == true) View.GONE else View.VISIBLE

        // notification settings
        view.findViewById<View>(R.id.notification_settings_btn).setOnClickListener { openNotificationSettings() }
        view.findViewById<View>(R.id.testing_view).visibility = View.GONE

        // remove me
        view.findViewById<View>(R.id.remove_me_btn).setOnClickListener{
            activity?.startActivity(Intent(activity, RemoveMeActivity::class.java))
            activity?.slideOpen()
        }

        // UI preferences
        user?.let {
            val usMeasurementSystemSwitch = view.findViewById<SwitchCompat>(R.id.usMeasurementSystem)
            usMeasurementSystemSwitch.isChecked = it.usMeasurementSystem == true
            // The listener captures this user object, so the flag is set on the cached instance
            // before the request is sent; the server's reply later replaces the singleton's user.
            usMeasurementSystemSwitch.setOnCheckedChangeListener { _, isChecked ->
                it.usMeasurementSystem = isChecked
                updateMeasurementSystem(it)
            }
        }

        // Checked on every onCreateView, so while the flag is true a recreated view opens the
        // notification settings again.
        if (openOnNotificationSettings) {
            openNotificationSettings()
        }

        return view
    }

    private fun reportTestError(view: View) {
        Rollbar.instance().error("This is a test error message from the Android app")
    }

    private fun crashForTest(view: View) {
        throw RuntimeException("This is a test crash from the Android app")
    }


    private fun openNotificationSettings() {
        val user = UserSingleton.getInstance().user

        val url = WebViewUtils.normalizePath(
            requireActivity(),
            getString(R.string.notification_settings_endpoint)
        )
        // the profile page is passed as the back navigation target
        val profileUrl = WebViewUtils.normalizePath(requireActivity(), getString(R.string.profile_endpoint))
        // The extras carry the normalized settings URL, an authenticate flag, a slide direction
        // flag, a fixed title and a one-element array of back navigation URLs.
        val intent = Intent(requireActivity(), WebViewActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("authenticate", true)
        intent.putExtra("shouldSlideRight", true)
        intent.putExtra("title", "Notification settings")
        intent.putExtra("backNavigationUrls", arrayOf(profileUrl))
        activity?.startActivity(intent)
        activity?.slideOpen()
    }

    override fun onResume() {
        super.onResume()
        // Unlike RemindersFragment, this hides them on every resume, not only for a top-level
        // instance.
        makeSlidingTabsGone()
        makeMultipleCommunitiesGone()
    }

    private fun updateMeasurementSystem(user: User) {
        Api.requestUpdateMeasurementSystem(
            requireActivity(),
            user.id,
            user.usMeasurementSystem == true,
            {
                UserSingleton.getInstance().user = it
            }
        )
    }
}
