/*
 * The host activity toggles the remote participant's audio through onMuteSubscriber. The fragment
 * then relabels its button from the subscriber's current subscribeToAudio state. Visibility is
 * kept in a field, so a call made while no view exists is applied when the view is next created.
 */
package com.lorrelio.fragment.meeting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.lorrelio.R
import com.lorrelio.activity.meeting.VideoMeetingActivity

/**
 * Control for the remote participant's audio. The host activity must implement
 * SubscriberCallbacks.
 */
class SubscriberControlFragment : Fragment() {

    interface SubscriberCallbacks {
        fun onMuteSubscriber()
    }

    private var callbacks: SubscriberCallbacks? = null
    private var container: View? = null
    private var muteButton: Button? = null
    /**
     * Survives view destruction; onCreateView reapplies it.
     */
    private var widgetVisible = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host does not implement SubscriberCallbacks.
        callbacks = context as SubscriberCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sub_control, container, false)
        this.container = view.findViewById(R.id.sub_control_container)
        muteButton = view.findViewById(R.id.sub_control_mute)
        muteButton?.setOnClickListener {
            callbacks?.onMuteSubscriber()
            // The label follows the state the activity has just toggled.
            initSubscriberUI()
        }
        showSubscriberWidget(widgetVisible)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, showSubscriberWidget only records the flag and initSubscriberUI does
        // nothing.
        container = null
        muteButton = null
    }

    fun showSubscriberWidget(show: Boolean) {
        widgetVisible = show
        container?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun initSubscriberUI() {
        val subscriber = (activity as VideoMeetingActivity?)?.getSubscriber()
        // A missing subscriber, or any audio state other than false, shows the mute label; the
        // cast throws if the host is not a VideoMeetingActivity.
        muteButton?.setText(if (subscriber?.subscribeToAudio == false) R.string.sub_control_unmute else R.string.sub_control_mute)
    }
}
