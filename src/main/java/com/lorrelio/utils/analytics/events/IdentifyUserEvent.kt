/*
 * Queued to make the provider identify the user by this UUID.
 */
package com.lorrelio.utils.analytics.events

data class IdentifyUserEvent(val analyticsUUID: String) : AnalyticsEvent
