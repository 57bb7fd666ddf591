/*
 * Screen event with a caller-chosen name, tracked together with its screen.
 */
package com.lorrelio.utils.analytics.events

data class ScreenEvent(val eventName: String, val screenName: String) : AnalyticsEvent
