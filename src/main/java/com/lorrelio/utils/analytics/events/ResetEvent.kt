/*
 * Carries no data; Analytics maps it to the provider's reset call.
 */
package com.lorrelio.utils.analytics.events

@Suppress("unused")
class ResetEvent : AnalyticsEvent
