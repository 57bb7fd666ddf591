/*
 * Sets up process-wide state at startup: multidex is installed once the base context is attached,
 * then onCreate stores the application and base contexts in companion fields and registers an
 * activity lifecycle manager and a receiver for the notification-delete action. The companion also
 * hands out a single lazily built RealtimeDatabase for chat typing paths and drives the Help Scout
 * Beacon, which needs onCreate to have run first.
 */
package com.lorrelio

import android.app.Application
import android.content.Context
import android.content.IntentFilter

import androidx.multidex.MultiDex

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.helpscout.beacon.Beacon
import com.helpscout.beacon.ui.BeaconActivity
import com.lorrelio.model.User
import com.lorrelio.utils.ActivityLifeCycleManager
import com.lorrelio.utils.NotificationBroadcastReceiver

class LorreLioApplication : Application() {

    class RealtimeDatabase {

        /**
         * For conversation 12 and user 34 this gives /realtime/chat/12/typing/34; init has already
         * set database before any instance method can run.
         */
        fun userTypingRef(conversationId: Int, userId: Int) : DatabaseReference? {
            return database?.getReference("/realtime/chat/${conversationId}/typing/${userId}")
        }

        fun usersTypingRef(conversationId: Int) : DatabaseReference? {
            return database?.getReference("/realtime/chat/${conversationId}/typing")
        }

        fun userStoppedTyping(ref : DatabaseReference?) {
            // Deleting the user's own typing node clears their indicator, and a null ref does
            // nothing.
            ref?.removeValue()
        }

        init {
            database = FirebaseDatabase.getInstance()
        }

        companion object {
            private var database : FirebaseDatabase? = null
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        beaconContext = baseContext
        registerActivityLifecycleCallbacks(ActivityLifeCycleManager())
        registerReceiver(NotificationBroadcastReceiver(), IntentFilter("com.lorrelio.NOTIFICATION_DELETE"))
    }

    companion object {
        private const val TAG = "LorreLioApplication"

        lateinit var context: Context
            private set
        /**
         * JvmName gives this function the JVM name context() so it does not clash with the
         * property's generated getContext().
         */
        @JvmName("context") fun getContext() = context

        private var realtimeDatabaseInstance: RealtimeDatabase? = null

        /**
         * The getter is synchronized, so threads racing on the first call still end up with one
         * shared instance.
         */
        @get:Synchronized
        val realtimeDatabase: RealtimeDatabase get() {
            if (realtimeDatabaseInstance == null) {
                realtimeDatabaseInstance = RealtimeDatabase()
            }
            return realtimeDatabaseInstance!!
        }

        private var beacon : Beacon? = null
        private var beaconContext : Context? = null

        fun setupHelpScoutBeacon(user: User) {
            // The beaconContext!! below throws if this runs before onCreate has set it.
            Beacon.clear()
            beacon = Beacon.Builder()
                    .withContext(beaconContext!!)
                    .withBeaconId(user.helpScoutBeaconId)
                    .build()
            Beacon.identify(user.getEmail(), user.getName())
            Beacon.addAttributeWithKey("ProgramName", user.programName)
        }

        fun openHelpScoutBeacon() {
            BeaconActivity.open(beaconContext!!)
        }
    }
}
