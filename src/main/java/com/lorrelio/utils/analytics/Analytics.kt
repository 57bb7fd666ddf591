/*
 * Sends analytics events to a single provider off the caller's thread. Callers add events to an
 * unbounded blocking queue. configure stores the provider and starts a background thread that
 * takes events in arrival order and maps each type onto a provider call. Events enqueued before
 * configure stay in the queue until that consumer starts.
 */
package com.lorrelio.utils.analytics

import com.lorrelio.utils.analytics.events.AnalyticsEvent
import com.lorrelio.utils.analytics.events.IdentifyUserEvent
import com.lorrelio.utils.analytics.events.ResetEvent
import com.lorrelio.utils.analytics.events.ScreenEvent
import com.lorrelio.utils.analytics.events.ScreenViewEvent
import com.lorrelio.utils.analytics.events.TrackingEvent
import com.rollbar.android.Rollbar
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

object Analytics {

    @Suppress("LateinitUsage")
    private lateinit var instance: AnalyticsProvider

    private val queue: BlockingQueue<AnalyticsEvent> = LinkedBlockingQueue()

    fun configure(instance: AnalyticsProvider) {
        Analytics.instance = instance

        thread { handleQueue() }
    }

    fun enqueue(analyticsEvent: AnalyticsEvent) {
        queue.add(analyticsEvent)
    }

    private fun handleQueue() {
        while (true) {
            // take blocks until an event arrives, so the endless loop waits idle instead of
            // spinning.
            val event = queue.take()

            when (event) {
                is TrackingEvent -> instance.trackEvent(event.eventName)
                is ScreenEvent -> instance.trackScreenEvent(event.eventName, event.screenName)
                is ScreenViewEvent -> instance.trackScreenEvent(event.eventName, event.screenName)
                is IdentifyUserEvent -> instance.identify(event.analyticsUUID)
                is ResetEvent -> instance.reset()
                else -> Rollbar.instance().error("Unknown analytics event received")
            }
        }
    }
}
