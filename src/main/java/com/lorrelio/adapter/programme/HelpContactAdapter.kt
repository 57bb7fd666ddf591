/*
 * Lists help contacts with their name, role, availability and a tappable phone number. Tapping the
 * number opens the dialer through the given activity. The activity and the contact list may both
 * be null: a null list gives zero rows, and bind accepts a null contact. In that case it clears
 * the texts and hides the optional fields.
 */
package com.lorrelio.adapter.programme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.model.programme.HelpContact
import org.apache.commons.lang3.StringUtils

class HelpContactAdapter(
    private var activity: Activity?,
    private var contacts: List<HelpContact>?
) : RecyclerView.Adapter<HelpContactAdapter.Holder>() {

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val position: TextView = itemView.findViewById(R.id.position)
        private val availability: TextView = itemView.findViewById(R.id.availability)
        private val number: TextView = itemView.findViewById(R.id.number)

        fun bind(activity: Activity?, h: HelpContact?) {
            // Setting every text on each bind overwrites values left by the contact a recycled row
            // showed before.
            name.text = h?.name
            position.text = h?.position
            availability.text = h?.availability
            number.text = h?.number

            // StringUtils.isEmpty treats null and "" alike, so a missing field collapses its row
            // with GONE instead of leaving a gap.
            position.visibility = if (StringUtils.isEmpty(h?.position)) View.GONE else View.VISIBLE
            availability.visibility =
                if (StringUtils.isEmpty(h?.availability)) View.GONE else View.VISIBLE
            number.visibility = if (StringUtils.isEmpty(h?.number)) View.GONE else View.VISIBLE
            // The listener is replaced on every bind and captures h, so a tap dials the contact
            // currently bound to this row. The URI is "tel:" followed by the number. ACTION_DIAL
            // only fills in the dialer, and the user still places the call.
            number.setOnClickListener {
                val dialIntent = Intent(Intent.ACTION_DIAL)
                dialIntent.data = Uri.parse("tel:" + h?.number)
                // With a null activity the tap does nothing.
                activity?.startActivity(dialIntent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.help_section_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(activity, if (contacts != null) contacts!![position] else null)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so onBindViewHolder is not called for it.
        return if (contacts == null) 0 else contacts!!.size
    }
}
