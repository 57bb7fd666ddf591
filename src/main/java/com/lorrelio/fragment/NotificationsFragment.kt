/*
 * Lists NotificationManager's notifications in a vertical RecyclerView and swaps to an empty-state
 * view when there are none. onCreateView wires up the adapter, then updateView pulls the current
 * list from the manager and toggles visibility. While resumed, the fragment is registered on the
 * EventBus, so each NotificationCountEvent refreshes the list. On pause it unregisters and has the
 * manager mark the notifications as read.
 */
package com.lorrelio.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.adapter.NotificationAdapter
import com.lorrelio.event.Event
import com.lorrelio.event.NotificationCountEvent
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.manager.NotificationManager
import com.lorrelio.model.Notification
import com.lorrelio.utils.FragmentLifeCycle
import de.greenrobot.event.EventBus

class NotificationsFragment : LorreLioFragment(), FragmentLifeCycle {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: NotificationAdapter
    private lateinit var emptyState: View
    /**
     * Starts as an empty list, so the adapter receives a non-null list even before updateView
     * fetches the real one.
     */
    private var notificationList: List<Notification>? = null

    init {
        notificationList = mutableListOf<Notification>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_notifications, container, false)

        recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        emptyState = rootView.findViewById<View>(R.id.empty_state)

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        // The adapter and views must be assigned before updateView runs, because it reads these
        // lateinit properties and would throw if they were unset.
        adapter = NotificationAdapter(notificationList, activity as Activity)
        recyclerView.adapter = adapter

        updateView()

        return rootView
    }

    fun updateView() {
        notificationList = NotificationManager.getInstance(activity as Activity).notifications
        adapter.setNotifications(notificationList)

        // A null list and an empty list both show the empty state.
        if (notificationList.isNullOrEmpty()) {
            makeGone(recyclerView)
            makeVisible(emptyState)
        } else {
            makeGone(emptyState)
            makeVisible(recyclerView)
        }
    }

    override fun onResume() {
        super.onResume()
        // With sticky registration, greenrobot EventBus also delivers the last posted sticky event
        // right away. Registering here, after onCreateView, means onEvent always finds the views
        // already initialized.
        EventBus.getDefault().registerSticky(this)
        NotificationManager.getInstance(activity as Activity).onResume()
        makeSlidingTabsGone()
        makeMultipleCommunitiesGone()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // Leaving the screen counts as having seen the notifications.
        NotificationManager.getInstance(activity as Activity).markNotificationsAsRead()
    }

    @Event
    fun onEvent(notificationCountEvent: NotificationCountEvent) {
        updateView()
    }

    companion object {
        fun newInstance(): NotificationsFragment {
            return NotificationsFragment()
        }
    }
}
