package com.lorrelio.activity

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.adapter.PdfPageAdapter
import com.lorrelio.extensions.slideClose
import com.lorrelio.utils.PdfReader
import java.io.File

/**
 * Shows every page of the PDF passed as the "file" extra in a vertical list.
 */
class ViewPdfActivity : AppCompatActivity() {

    private val pdfReader = PdfReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_pdf)

        // The "file" extra is required: the non-null cast throws if it is absent.
        val file = intent.getSerializableExtra("file") as File
        pdfReader.setPdf(file)

        val pages = findViewById<RecyclerView>(R.id.view_pdf_pages)
        pages.layoutManager = LinearLayoutManager(this)
        pages.adapter = PdfPageAdapter(pdfReader)

        findViewById<ImageButton>(R.id.view_pdf_close_btn).setOnClickListener {
            finish()
            slideClose()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        slideClose()
    }

    override fun onDestroy() {
        // Releases the page, renderer and descriptor the reader holds open.
        pdfReader.close()
        super.onDestroy()
    }
}
