/*
 * Contract that Analytics dispatches queued events to, with one method per event kind.
 */
package com.lorrelio.utils.analytics

interface AnalyticsProvider {

    fun trackEvent(eventName: String)

    fun trackScreenEvent(eventName: String, screenName: String)

    fun identify(analyticsUUID: String)

    fun reset()
}
