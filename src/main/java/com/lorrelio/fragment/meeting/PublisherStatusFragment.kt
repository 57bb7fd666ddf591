package com.lorrelio.fragment.meeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorrelio.R
import com.lorrelio.activity.meeting.VideoMeetingActivity

/**
 * Status line shown above the call controls once the local stream is published.
 */
class PublisherStatusFragment : Fragment() {

    private var statusText: TextView? = null

    var isMPubStatusWidgetVisible = false
        private set

    /**
     * Null until the view is created; the host reads its RelativeLayout params for margins.
     */
    var mPubStatusContainer: View? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pub_status, container, false)
        mPubStatusContainer = view.findViewById(R.id.pub_status_container)
        statusText = view.findViewById(R.id.pub_status_text)
        showPubStatusWidget(isMPubStatusWidgetVisible)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPubStatusContainer = null
        statusText = null
    }

    fun showPubStatusWidget(show: Boolean) {
        isMPubStatusWidgetVisible = show
        mPubStatusContainer?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun initPubStatusUI() {
        val publisher = (activity as VideoMeetingActivity?)?.getPublisher()
        // The publisher starts audio-only, so the text says whether the camera is shared too.
        statusText?.setText(if (publisher?.publishVideo == true) R.string.pub_status_video else R.string.pub_status_audio)
    }
}
