/*
 * Each time a subclass resumes, this base fragment sets up the host activity's help button and
 * decides whether the activity's survey nag bar is shown. Journal, living-well, resources,
 * messages and community screens fetch a nag and fill the bar's message and buttons. Every other
 * screen, an empty reply or a failed request hides the bar. The helpers below act on views that
 * belong to the activity, not to the fragment's own layout, so their effect lasts across fragment
 * switches.
 */
package com.lorrelio.fragment

import android.content.res.ColorStateList
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.fragment.programme.JournalFragment
import com.lorrelio.network.Api
import com.lorrelio.utils.SettingsSingleton

abstract class LorreLioFragment : Fragment() {

    var rootView: View? = null

    override fun onResume() {
        super.onResume()
        // The button is looked up on the activity, so all fragments share it and each resume
        // replaces its click listener.
        val helpFab: FloatingActionButton? = activity?.findViewById(R.id.help_fab)
        helpFab?.setOnClickListener {
            LorreLioApplication.openHelpScoutBeacon()
        }

        SettingsSingleton.getInstance().settings?.helpScoutSettings?.beaconColour?.let {
            // A single-entry list keyed on state_enabled: the configured colour is the tint while
            // the button is enabled.
            val csl = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(it))
            helpFab?.backgroundTintList = csl
        }

        helpFab?.makeVisible()

        // The survey nag bar is only offered on these screens
        val shouldCheckSurveyNag = this is JournalFragment ||
                this is LivingWellFragment ||
                this is ResourcesFragment ||
                this is MessagesFragment ||
                this is CommunityFragment

        if (shouldCheckSurveyNag) {
            // The first callback receives the nag or null, and the second receives the error.
            Api.requestSurveyNag(activity!!, { nag ->
                if (nag != null) {
                    activity?.findViewById<TextView>(R.id.message)?.text = nag.message
                    activity?.findViewById<Button>(R.id.answer_btn)?.let { btn ->
                        btn.text = nag.answerButtonLabel
                        btn.setOnClickListener {
                            (activity as? MainActivity)?.onMenuItemSelected(R.id.surveys_menu_btn, nag.url)
                            // The bar is hidden from the callback given to deleteSurveyNag, not at
                            // once, after navigating to the surveys screen with the nag's URL.
                            Api.deleteSurveyNag(activity!!, {makeNagBarGone()})
                        }
                    }

                    activity?.findViewById<ImageButton>(R.id.close_btn)?.setOnClickListener {
                        Api.deleteSurveyNag(activity!!, {makeNagBarGone()})
                    }
                    makeNagBarVisible()
                } else {
                    makeNagBarGone()
                }
            },{ error ->
                Log.e(TAG, error)
                // The bar is hidden on error so a nag left from an earlier screen does not stay
                // visible.
                makeNagBarGone()
            })
        } else {
            // The bar belongs to the activity and may still be showing from a previous fragment,
            // so it is hidden here explicitly.
            makeNagBarGone()
        }
    }

    fun makeSlidingTabsGone() {
        activity?.findViewById<View>(R.id.sliding_tabs)?.makeGone()
    }

    private fun makeSlidingTabsVisible() {
        activity?.findViewById<View>(R.id.sliding_tabs)?.makeVisible()
    }

    fun makeMultipleCommunitiesGone() {
        activity?.findViewById<View>(R.id.multiple_communities)?.makeGone()
    }

    internal fun makeNagBarGone() {
        activity?.findViewById<View>(R.id.nag_bar)?.makeGone()
    }

    private fun makeNagBarVisible() {
        activity?.findViewById<View>(R.id.nag_bar)?.makeVisible()
    }

    /**
     * No-op by default; subclasses with a loading view override it.
     */
    protected open fun showLoading(show: Boolean) {}

    companion object {
        val TAG: String = LorreLioFragment::class.java.simpleName
    }

    open fun getTitle(): String {
        return ""
    }
}
