/*
 * Static about screen whose buttons each open one information activity: more-about,
 * acknowledgments, privacy policy, community guidelines and terms. Each click handler builds an
 * explicit Intent from the host activity and starts it. The four handlers other than more-about
 * then call slideOpen on that same activity. Every action is wrapped in activity?.let, so a click
 * that arrives while the fragment is detached does nothing. onResume calls makeSlidingTabsGone and
 * makeMultipleCommunitiesGone, and newInstance is the factory, which takes no arguments.
 */
package com.lorrelio.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrelio.R
import com.lorrelio.activity.AcknowledgmentsActivity
import com.lorrelio.activity.CommunityGuidelinesActivity
import com.lorrelio.activity.MoreAboutAppActivity
import com.lorrelio.activity.PrivacyPolicyActivity
import com.lorrelio.activity.profile.TermsConditionsActivity
import com.lorrelio.extensions.slideOpen
import com.lorrelio.utils.FragmentLifeCycle

class AboutThisAppFragment : LorreLioFragment(), FragmentLifeCycle {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about_this_app, container, false)

        view.findViewById<View>(R.id.more_about_btn).setOnClickListener {
            activity?.let { act ->
                val intent = Intent(act, MoreAboutAppActivity::class.java)
                act.startActivity(intent)
            }
        }

        view.findViewById<View>(R.id.acknowledgments_btn).setOnClickListener {
            activity?.let { act ->
                val intent = Intent(act, AcknowledgmentsActivity::class.java)
                act.startActivity(intent)
            }
            // Runs after startActivity; activity is read afresh here, so it gets its own null
            // check.
            activity?.let {
                it.slideOpen()
            }
        }

        view.findViewById<View>(R.id.privacy_policy_btn).setOnClickListener {
            activity?.let { act ->
                val intent = Intent(act, PrivacyPolicyActivity::class.java)
                act.startActivity(intent)
            }
            activity?.let {
                it.slideOpen()
            }
        }

        view.findViewById<View>(R.id.community_guidelines_btn).setOnClickListener {
            activity?.let { act ->
                val intent = Intent(act, CommunityGuidelinesActivity::class.java)
                act.startActivity(intent)
            }
            activity?.let {
                it.slideOpen()
            }
        }

        view.findViewById<View>(R.id.terms_and_conditions_btn).setOnClickListener {
            activity?.let { act ->
                val intent = Intent(act, TermsConditionsActivity::class.java)
                act.startActivity(intent)
            }
            activity?.let {
                it.slideOpen()
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume rather than once in onCreateView, so the calls repeat each time the
        // user comes back from one of the launched activities.
        makeSlidingTabsGone()
        makeMultipleCommunitiesGone()
    }

    companion object {
        fun newInstance(): AboutThisAppFragment {
            return AboutThisAppFragment()
        }
    }
}
