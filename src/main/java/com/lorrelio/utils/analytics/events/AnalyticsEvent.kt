/*
 * Marker type for everything Analytics accepts; unhandled implementations are reported, not
 * tracked.
 */
package com.lorrelio.utils.analytics.events

interface AnalyticsEvent
