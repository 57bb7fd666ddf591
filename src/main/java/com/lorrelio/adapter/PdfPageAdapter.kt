/*
 * Shows one row per page of a PdfReader. The page count is read from the reader each time the
 * adapter asks, and each bind renders the page into the row's image view.
 */
package com.lorrelio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.utils.PdfReader

class PdfPageAdapter(private var pdfReader: PdfReader) : RecyclerView.Adapter<PdfPageAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_pdf_page, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        holder.bind(pos)
    }

    override fun getItemCount() = pdfReader.pageCount()

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val page = itemView.findViewById<ImageView>(R.id.page)

        fun bind(pageNumber: Int) {
            // The adapter position is used directly as the page number handed to openPage.
            pdfReader.openPage(pageNumber, page)
        }

    }
}
