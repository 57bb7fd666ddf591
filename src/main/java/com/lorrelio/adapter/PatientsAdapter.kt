/*
 * Binds a fixed list of patients into rows that show the avatar, name, programme, handle and week.
 * Each row also has a status line that appears only when the patient has gone quiet for a while.
 * Tapping a row opens that patient's public profile. The list is taken as given and has no setter,
 * so showing different patients means building a new adapter.
 */
package com.lorrelio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.extensions.daysBetween
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.timeAgo
import com.lorrelio.extensions.today
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.Patient
import com.lorrelio.utils.IntentUtils

class PatientsAdapter(private var patients: List<Patient>) : RecyclerView.Adapter<PatientsAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_patients_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        holder.bind(patients[pos])
    }

    override fun getItemCount() = patients.size

    inner class Holder(iv: View) : RecyclerView.ViewHolder(iv) {
        private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val programmeName = itemView.findViewById<TextView>(R.id.programmeName)
        private val username = itemView.findViewById<TextView>(R.id.username)
        private val weekOfProgramme = itemView.findViewById<TextView>(R.id.weekOfProgramme)
        private val onboarded = itemView.findViewById<TextView>(R.id.onboarded)

        fun bind(patient: Patient) {
            val context = itemView.context

            AvatarImageFetcher.attachImage(context, patient.getProfileImageUrl(), avatar)
            name.text = patient.getName()
            programmeName.text = patient.programmeName
            username.text = "@${patient.username}"
            // For example, programWeek 3 gives "WEEK 3", and a null week clears the text so a
            // recycled row keeps nothing stale.
            weekOfProgramme.text = if (patient.programWeek != null) "WEEK ${patient.programWeek}" else ""
            // Onboarded patients show their last activity only past 14 days. If daysBetween
            // reports 20, the line reads "Active …" and shows. At 14 it is hidden. A null
            // lastActiveAt falls back to today, which compares today with itself.
            if (patient.hasOnboarded == true) {
                if (daysBetween(patient.lastActiveAt ?: today(), today()) > 14) {
                    onboarded.text = "Active ${patient.lastActiveAt?.timeAgo(false)}"
                    onboarded.makeVisible()
                } else {
                    onboarded.makeGone()
                }
            } else {
                if (daysBetween(patient.invitationSentAt ?: today(), today()) > 2) {
                    onboarded.text = "Invited ${patient.invitationSentAt?.timeAgo(false)}"
                    onboarded.makeVisible()
                } else {
                    onboarded.makeGone()
                }
            }

            // The listener is replaced on every bind, so a recycled row opens the patient it
            // currently shows.
            itemView.setOnClickListener {
                val intent = IntentUtils.getIntent(context, R.string.public_profile_path)
                // Needs a non-null patient id; the !! throws at tap time otherwise.
                intent.putExtra("user_id", patient.id!!)
                // Passes the string resource's integer id, not its text.
                intent.putExtra("gaEventId", R.string.ga_event_community_image_viewed)
                context.startActivity(intent)
            }
        }
    }
}
