/*
 * Keeps a static reference to the most recently resumed activity, readable anywhere through
 * currentActivity. Resume sets it, and a pause clears it only when the paused activity matches the
 * stored one.
 */
package com.lorrelio.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks the currently resumed [Activity].
 */

class ActivityLifeCycleManager : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        started++
    }


    override fun onActivityResumed(activity: Activity) {
        resumed++
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        paused++
        if (activity.localClassName == currentActivity?.localClassName) {
            currentActivity = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        stopped++
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var started = 0
        private var resumed = 0
        private var paused = 0
        private var stopped = 0
        var currentActivity: Activity? = null
            private set
    }

}
