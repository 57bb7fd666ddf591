package com.lorrelio.fragment.meeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorrelio.R

/**
 * Poor-connection notice for the remote stream. The host shows it for Mid and High congestion.
 */
class SubscriberQualityFragment : Fragment() {

    enum class CongestionLevel {
        High, Mid, Low
    }

    private var congestion = CongestionLevel.Low
    private var qualityText: TextView? = null
    private var widgetVisible = false

    /**
     * Null until the view is created; the host rewrites its RelativeLayout params for margins.
     */
    var subQualityContainer: View? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sub_quality, container, false)
        subQualityContainer = view.findViewById(R.id.sub_quality_container)
        qualityText = view.findViewById(R.id.sub_quality_text)
        setCongestion(congestion)
        showSubscriberWidget(widgetVisible)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        subQualityContainer = null
        qualityText = null
    }

    fun setCongestion(level: CongestionLevel) {
        congestion = level
        // High means the video has been cut; Mid only warns that it may be.
        when (level) {
            CongestionLevel.High -> qualityText?.setText(R.string.sub_quality_video_paused)
            CongestionLevel.Mid -> qualityText?.setText(R.string.sub_quality_poor)
            CongestionLevel.Low -> qualityText?.text = ""
        }
    }

    fun showSubscriberWidget(show: Boolean) {
        widgetVisible = show
        subQualityContainer?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
