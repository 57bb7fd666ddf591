/*
 * Lists reminders with their title, frequency text and an enable toggle. Tapping the edit button,
 * or the whole row when the layout has no such button, opens ReminderEditActivity with the
 * reminder. Flipping the toggle does not change the reminder. It posts an EnableReminderEvent on
 * the default EventBus for some other handler to act on. Stable ids come from reminder ids.
 */
package com.lorrelio.adapter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.activity.ReminderEditActivity
import com.lorrelio.event.EnableReminderEvent
import com.lorrelio.extensions.makeGone
import com.lorrelio.model.Reminder
import com.lorrelio.view.ToggleSwitch
import de.greenrobot.event.EventBus
import android.view.LayoutInflater

class ReminderAdapter(private val activity: Activity?, private var reminders: List<Reminder>) :
        RecyclerView.Adapter<ReminderAdapter.Holder>() {

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_reminders_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        val reminder = reminders[pos]
        holder.bind(activity, reminder)
    }

    override fun getItemCount(): Int {
        return reminders.size
    }

    /**
     * Every reminder without an id gets -1, so several of them share one id.
     */
    override fun getItemId(pos: Int) = reminders[pos].id?.toLong() ?: -1

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.title)
        private val dateTime: TextView = itemView.findViewById(R.id.date_time)
        private val enabled: ToggleSwitch = itemView.findViewById(R.id.enabled_switch)
        /**
         * Nullable because the row layout may lack these views, and bind checks for them.
         */
        private val notes: TextView? = itemView.findViewById(R.id.notes)
        private val editButton: Button? = itemView.findViewById(R.id.edit_btn)

        fun bind(activity: Activity?, r: Reminder) {
            title.text = r.title
            dateTime.text = r.frequencyDescription
            notes?.makeGone()
            // With an edit button, only the button opens the editor, and it flags isEditing.
            // Without one, the whole row opens it with no such flag.
            if (editButton != null) {
                editButton.setOnClickListener {
                    val intent = Intent(activity, ReminderEditActivity::class.java)
                    intent.putExtra("reminder", r)
                    intent.putExtra("isEditing", true)
                    activity?.startActivity(intent)
                }
            } else {
                itemView.setOnClickListener {
                    val intent = Intent(activity, ReminderEditActivity::class.java)
                    intent.putExtra("reminder", r)
                    activity?.startActivity(intent)
                }
            }
            // A recycled row still holds the previous reminder's listener, which must not hear
            // this change.
            enabled.setOnCheckedChangeListener(null)
            // r.enabled is not changed here, so the next bind of this reminder resets the switch
            // to the model's value.
            enabled.isChecked = r.enabled
            enabled.setOnCheckedChangeListener { _, isChecked ->
                if (r.id != null && r.enabled != isChecked) {
                    EventBus.getDefault().post(EnableReminderEvent(r, isChecked))
                }
            }
        }
    }
}
