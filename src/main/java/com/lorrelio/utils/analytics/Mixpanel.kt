/*
 * Forwards analytics calls to a Mixpanel instance obtained once per project token and context.
 * Screen events send the screen name as a "Screen Name" property.
 */
package com.lorrelio.utils.analytics

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

@Suppress("unused", "EMPTY_BLOCK_STRUCTURE_ERROR")
class Mixpanel(projectToken: String, context: Context) : AnalyticsProvider {

    private var mixpanel: MixpanelAPI = MixpanelAPI.getInstance(context, projectToken)

    override fun trackEvent(eventName: String) {
        mixpanel.track(eventName)
    }

    override fun trackScreenEvent(eventName: String, screenName: String) {
        mixpanel.track(eventName, JSONObject().apply {
            put("Screen Name", screenName)
        })
    }

    override fun identify(analyticsUUID: String) {
        mixpanel.identify(analyticsUUID)
    }

    override fun reset() {
        mixpanel.reset()
    }
}
