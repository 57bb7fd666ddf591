/*
 * Shows the coached-patients web page in a WebView, with a loading view over it. onCreateView
 * inflates the layout, keeps the empty-state and loading views, configures the WebView with a
 * callback that calls showLoading(false), starts the load, and then shows the loader. onResume
 * hides the sliding tabs and the multiple-communities UI each time the fragment comes back.
 */
package com.lorrelio.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.lorrelio.R
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.WebViewUtils

class MyPatientsFragment : LorreLioFragment(), FragmentLifeCycle {
    private var emptyState: View? = null
    private var loading: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_patients, container, false)
        val webView = view.findViewById<WebView>(R.id.content)
        emptyState = view.findViewById(R.id.empty_state)
        loading = view.findViewById(R.id.loading)
        // The callback is registered before load is called, so it is already attached when the
        // page request starts.
        WebViewUtils.configureWebView(this.activity, webView) { this.showLoading(false) }
        WebViewUtils.load(context as Context, webView, "coached_patients")
        showLoading(true)

        return view
    }

    override fun onResume() {
        super.onResume()
        makeSlidingTabsGone()
        makeMultipleCommunitiesGone()
    }

    /**
     * Showing hides the empty state and shows the loader. Hiding only hides the loader and leaves
     * the empty state as it is. The null checks cover calls made before onCreateView has assigned
     * the views.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            if (emptyState != null) {
                makeGone(emptyState!!)
            }
            if (loading != null) {
                makeVisible(loading!!)
            }
        } else {
            if (loading != null) {
                makeGone(loading!!)
            }
        }
    }

    companion object {

        val TAG: String = MyPatientsFragment::class.java.simpleName

        fun newInstance(): MyPatientsFragment {
            return MyPatientsFragment()
        }
    }
}
