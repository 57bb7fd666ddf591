/*
 * Lists license notices in a RecyclerView, one row per Notice in the given order. Each bound row
 * shows the notice name and hides its divider on the last row. Tapping a row opens a licenses
 * dialog for just that one notice.
 */
package com.lorrelio.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import de.psdev.licensesdialog.LicensesDialog
import de.psdev.licensesdialog.model.Notice

class AcknowledgmentItemAdapter internal constructor(
        private val activity: Activity,
        private val notices: List<Notice>)
    : RecyclerView.Adapter<AcknowledgmentItemAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_acknowledgment_item, parent, false)
        return Holder(itemView)
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        // isLast is true only for the final position; with three notices, only pos 2 hides its
        // divider.
        holder.bindResource(activity, notices[pos], pos == itemCount - 1)
    }

    override fun getItemCount() = notices.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val divider: View = itemView.findViewById(R.id.divider)

        fun bindResource(activity: Activity, notice: Notice, isLast: Boolean) {
            this.name.text = notice.name
            this.divider.visibility = if (isLast) View.GONE else View.VISIBLE

            // The listener is set again on each bind, which replaces the one left from the
            // previous notice shown in this recycled row.
            itemView.setOnClickListener {
                LicensesDialog.Builder(activity)
                        .setNotices(notice)
                        .build()
                        .show()
            }
        }
    }
}
