/*
 * Lists medical records in a RecyclerView, one row per record. Each bound row loads the record's
 * document as a thumbnail and shows its name or filename and its modification time. Tapping a row
 * opens MedicalRecordEditActivity with the record passed as the "medical_record" extra.
 */
package com.lorrelio.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorrelio.R
import com.lorrelio.activity.MedicalRecordEditActivity
import com.lorrelio.extensions.dateAndTimeAsChattyString
import com.lorrelio.extensions.slideOpen
import com.lorrelio.model.MedicalRecord

class MedicalRecordAdapter internal constructor(
        private val activity: Activity?,
        private var medicalRecords: List<MedicalRecord>)
    : RecyclerView.Adapter<MedicalRecordAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_medical_record_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(medicalRecords[position])
    }

    override fun getItemCount(): Int {
        return medicalRecords.size
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        private val title: TextView = itemView.findViewById(R.id.medical_record_title)
        private val time: TextView = itemView.findViewById(R.id.time)

        fun bind(medicalRecord: MedicalRecord) {
            // thumbnail(0.1f) asks Glide to show a copy at a tenth of the size first, then the
            // full image once it arrives.
            Glide.with(itemView.context)
                    .load(medicalRecord.documentUrl)
                    .thumbnail(0.1f)
                    .into(thumbnail)

            // A null name falls back to the filename.
            if (medicalRecord.name != null) title.text = medicalRecord.name
            else title.text = medicalRecord.filename
            // A null updatedAt gives "Modified some time ago" instead of a formatted time.
            time.text = "Modified ${medicalRecord.updatedAt?.dateAndTimeAsChattyString() ?: "some time ago"}"

            itemView.setOnClickListener {
                val intent = Intent(itemView.context, MedicalRecordEditActivity::class.java)
                intent.putExtra("medical_record", medicalRecord)
                // Both calls are skipped when the adapter was built with a null activity, so the
                // tap then does nothing.
                activity?.startActivity(intent)
                activity?.slideOpen()
            }
        }
    }
}
