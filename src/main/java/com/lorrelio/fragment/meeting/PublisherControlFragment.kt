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
 * Bar of call controls for the local camera: mute, swap camera and end call. The host activity
 * must implement PublisherCallbacks.
 */
class PublisherControlFragment : Fragment() {

    interface PublisherCallbacks {
        fun onMutePublisher()
        fun onSwapCamera()
        fun onEndCall()
    }

    private var callbacks: PublisherCallbacks? = null
    private var muteButton: Button? = null

    var isMPublisherWidgetVisible = false
        private set

    /**
     * Null until the view is created; the host reads its RelativeLayout params for margins.
     */
    var mPublisherContainer: View? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callbacks = context as PublisherCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pub_control, container, false)
        mPublisherContainer = view.findViewById(R.id.pub_control_container)
        muteButton = view.findViewById(R.id.pub_control_mute)

        muteButton?.setOnClickListener {
            callbacks?.onMutePublisher()
            // The label follows the state the activity has just toggled.
            initPublisherUI()
        }
        view.findViewById<Button>(R.id.pub_control_swap_camera).setOnClickListener { callbacks?.onSwapCamera() }
        view.findViewById<Button>(R.id.pub_control_end_call).setOnClickListener { callbacks?.onEndCall() }

        // A show call made before the view existed is applied now.
        showPublisherWidget(isMPublisherWidgetVisible)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPublisherContainer = null
        muteButton = null
    }

    fun showPublisherWidget(show: Boolean) {
        isMPublisherWidgetVisible = show
        mPublisherContainer?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun initPublisherUI() {
        val publisher = (activity as VideoMeetingActivity?)?.getPublisher()
        muteButton?.setText(if (publisher?.publishAudio == false) R.string.pub_control_unmute else R.string.pub_control_mute)
    }
}
