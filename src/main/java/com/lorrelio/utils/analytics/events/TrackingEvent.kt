/*
 * Named event passed as it is to the provider's trackEvent.
 */
package com.lorrelio.utils.analytics.events

data class TrackingEvent(val eventName: String) : AnalyticsEvent
