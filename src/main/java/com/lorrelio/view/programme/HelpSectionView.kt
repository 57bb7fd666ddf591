/*
 * Shows one help section as a header, a vertical list of contacts fed through HelpContactAdapter,
 * an optional footer and a divider. The layout is inflated and its child views are looked up once
 * at construction, so populate can only run after that. Each call to populate builds a fresh
 * layout manager and adapter, so the view can be rebound to another section. A null section leaves
 * the header and footer blank and hides the footer.
 */
package com.lorrelio.view.programme

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.adapter.programme.HelpContactAdapter
import com.lorrelio.model.programme.HelpContactSection
import org.apache.commons.lang3.StringUtils

class HelpSectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private lateinit var header: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var footer: TextView
    private lateinit var divider: View
    private lateinit var adapter: HelpContactAdapter

    init {
        init(context)
    }

    private fun init(context: Context) {
        // Inflating with this view as the root attaches the layout's children directly, so the
        // findViewById calls below search this view's own subtree.
        inflate(context, R.layout.view_help_section, this)

        header = findViewById(R.id.header)
        recycler = findViewById(R.id.recycler)
        footer = findViewById(R.id.footer)
        divider = findViewById(R.id.divider)
    }

    fun populate(activity: Activity, contactSection: HelpContactSection?, lastSection: Boolean) {
        header.text = contactSection?.header
        footer.text = contactSection?.footer
        // StringUtils.isEmpty treats both null and "" as empty, so a missing footer takes up no
        // space.
        footer.visibility = if (StringUtils.isEmpty(contactSection?.footer)) View.GONE else View.VISIBLE

        recycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = HelpContactAdapter(activity, contactSection?.contacts)
        recycler.adapter = adapter

        // The divider separates this section from the next one, so the final section gets none.
        divider.visibility = if (lastSection) View.GONE else View.VISIBLE
    }

    companion object {

        val TAG: String = HelpSectionView::class.java.simpleName
    }
}
