/*
 * Always named "Screen View"; equality and copy consider only screenName.
 */
package com.lorrelio.utils.analytics.events

data class ScreenViewEvent(val screenName: String) : AnalyticsEvent {
    val eventName = "Screen View"
}
