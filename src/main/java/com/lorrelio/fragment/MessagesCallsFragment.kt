/*
 * Hosts a two-page pager with messages at index 0 and calls at index 1, and wires it to the
 * activity's sliding tab strip and floating action button. The adapter is built in onCreate, and
 * onCreateView then binds it to the pager, so onCreate must run first. currentPosition tracks the
 * selected page. styleFab and onFabClicked forward to the page at that index, so the shared FAB
 * follows whichever tab is shown. The FAB is hidden on pause and restyled on resume.
 */
package com.lorrelio.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrelio.R
import com.lorrelio.adapter.NavigationAdapter
import com.lorrelio.extensions.makeVisible
import com.lorrelio.fragment.meeting.CallsFragment
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.Styling
import com.lorrelio.utils.UserSingleton
import com.lorrelio.view.SlidingTabLayout

class MessagesCallsFragment : LorreLioFragment(), FragmentLifeCycle {

    private lateinit var pager: ViewPager

    /**
     * Both pages are created once per host instance, and their order here sets the tab order, so
     * currentPosition 0 means messages and 1 means calls.
     */
    private val fragments: Array<LorreLioFragment> = arrayOf(MessagesFragment.newInstance(), CallsFragment.newInstance())

    private lateinit var adapter: NavigationAdapter<LorreLioFragment>

    private var currentPosition = 0

    private var slidingTabLayout: SlidingTabLayout? = null

    private var fab: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = NavigationAdapter(
                manager = childFragmentManager,
                fragments = fragments
        )


        // Index 1 of fragments, so the pager opens on CallsFragment once onCreateView applies this
        // to the pager.
        currentPosition = 1 // Start at the Calls tab
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_private_messages_calls, container, false)
        rootView = view

        pager = view.findViewById(R.id.pager)
        // The FAB and the tab strip live in the activity's layout, not in this fragment's view, so
        // both lookups are nullable and yield null when there is no activity.
        fab = activity?.findViewById(R.id.fab)
        slidingTabLayout = activity?.findViewById(R.id.sliding_tabs)

        pager.adapter = adapter
        // There are only two pages, so a limit of 4 keeps both children alive while either one is
        // shown.
        pager.offscreenPageLimit = 4
        pager.currentItem = currentPosition

        Styling.slidingTabs(slidingTabLayout)

        slidingTabLayout?.setViewPager(pager)

        slidingTabLayout?.setOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // nothing
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // nothing
            }

            override fun onPageSelected(newPosition: Int) {
                // Kept in sync so that later styleFab and onFabClicked calls reach the page the
                // user sees.
                currentPosition = newPosition

                val lifeCycleListener = adapter.getItem(currentPosition) as FragmentLifeCycle
                lifeCycleListener.styleFab(fab)
            }

        })

        slidingTabLayout?.makeVisible()

        return view
    }

    override fun onResume() {
        super.onResume()

        slidingTabLayout?.makeVisible()
        makeMultipleCommunitiesGone()
        styleFab(fab)

        val user = UserSingleton.getInstance().user
    }

    override fun onPause() {
        super.onPause()

        // Hides the shared activity FAB when leaving, and onResume restyles it for the current
        // page.
        fab?.hide()
    }

    override fun styleFab(fab: FloatingActionButton?) {

        // Delegates to the current page, and the nullable cast lets a null item pass through
        // without throwing.
        val lifeCycleListener = adapter.getItem(currentPosition) as FragmentLifeCycle?
        lifeCycleListener?.styleFab(fab)

    }

    override fun onFabClicked() {

        val lifeCycleListener = adapter.getItem(currentPosition) as FragmentLifeCycle?
        lifeCycleListener?.onFabClicked()

    }

    companion object {

        fun newInstance(): MessagesCallsFragment {
            return MessagesCallsFragment()
        }
    }
}
