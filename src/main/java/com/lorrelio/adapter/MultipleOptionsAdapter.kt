/*
 * Shows a checklist of strings and keeps the set of ticked ones. Each Holder reports taps to the
 * adapter itself, acting as its ClickListener. The adapter updates the options set and then
 * forwards the same event to the outer listener. onBindViewHolder sets each tick from that set, so
 * ticks stay correct when rows are recycled.
 */
package com.lorrelio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorrelio.R

import java.util.TreeSet

class MultipleOptionsAdapter(private var optionsList: List<String>?,
                             options: Set<String>?,
                             private var listener: ClickListener?) : RecyclerView.Adapter<MultipleOptionsAdapter.Holder>(), ClickListener {

    /**
     * This is a copy of the given set, or an empty TreeSet when none is given. Changes here never
     * reach the caller's set.
     */
    val options = options?.toMutableSet() ?: TreeSet<String>()

    inner class Holder(itemView: View, listener: ClickListener?) : RecyclerView.ViewHolder(itemView)  {
        private var option: String? = null
        private val title: TextView = itemView.findViewById(R.id.title)
        private val tick: ImageView = itemView.findViewById(R.id.tick_btn)

        init {
            itemView.setOnClickListener {
                // The tick flips even when no option is bound, but callbacks are sent only for a
                // non-null option.
                tick.isSelected = !tick.isSelected
                option?.let { option ->
                    if(tick.isSelected) {
                        listener?.selected(option)
                    } else listener?.unselected(option)
                }

            }
        }
        fun bindOption(option: String?, selected: Boolean?) {
            this.option = option
            title.text = option
            tick.isSelected = selected == true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return  Holder(
            inflater.inflate(R.layout.fragment_option_item, parent, false),
            this
        )
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        val option = optionsList?.get(pos)
        holder.bindOption(option, options.contains(option))
    }

    override fun getItemCount(): Int = optionsList?.size ?: 0

    override fun selected(option: String) {
        options.add(option)
        listener?.selected(option)
    }

    override fun unselected(option: String) {
        options.remove(option)
        listener?.unselected(option)
    }
}
