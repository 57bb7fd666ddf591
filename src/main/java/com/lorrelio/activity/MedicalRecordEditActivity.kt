/*
 * Shows one medical record passed in through the intent, previews its document and lets the user
 * rename it, share it or delete it on the server. onCreate reads the record and wires up the
 * views. The toolbar, the floating button and whether the title can be edited all follow from
 * isEditing and canSave. Edit mode starts with onEditPressed, and onDonePressed sends the renamed
 * record as a POST or PUT. Share and delete only post EventBus events; the onEvent methods here
 * handle them. For sharing, that means a background download into the app's external files
 * directory, then a send intent. For deleting, it means a DELETE request.
 */
package com.lorrelio.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.volley.Request
import com.android.volley.error.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.lorrelio.R
import com.lorrelio.event.DeleteMedicalRecordEvent
import com.lorrelio.event.Event
import com.lorrelio.event.MedicalRecordEmailEvent
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.slideClose
import com.lorrelio.extensions.slideOpen
import com.lorrelio.imagefetcher.ImageFetchListener
import com.lorrelio.imagefetcher.ImageFetcher
import com.lorrelio.model.MedicalRecord
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.HtmlCompat
import com.lorrelio.utils.PdfReader
import com.lorrelio.utils.Styling
import de.greenrobot.event.EventBus
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class MedicalRecordEditActivity : LorreLioActivity() {
    companion object {
        /**
         * Intent key for the serializable MedicalRecord; onCreate casts it without a null check,
         * so starting the activity without it throws.
         */
        const val ARG_MEDICAL_RECORD = "medical_record"
        val TAG = MedicalRecordEditActivity::class.java.simpleName
    }

    private lateinit var fab: FloatingActionButton
    private lateinit var title:EditText
    private lateinit var image: ImageView
    private lateinit var imageBorder: View
    private lateinit var imageSearchIcon: ImageView

    private lateinit var medicalRecord: MedicalRecord
    /**
     * True when the title is non-empty, or forced true when the record has no name; it reaches
     * setupToolbar only while editing.
     */
    private var canSave = false
    /**
     * Becomes true in onEditPressed and is never reset in this class.
     */
    private var isEditing = false
    private lateinit var activityTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        medicalRecord = intent.getSerializableExtra(ARG_MEDICAL_RECORD) as MedicalRecord
        setContentView(R.layout.activity_medical_record_edit)

        activityTitle = getString(R.string.medical_record_existing)
        imageBorder = findViewById(R.id.image_border)

        image = findViewById(R.id.image)
        imageSearchIcon = findViewById(R.id.image_search_icon)
        val imageUrl = medicalRecord.documentUrl
        // With no document URL the preview is hidden and the border stays plain.
        if (imageUrl.isNullOrEmpty()) {
            makeGone(image)
            updateForDefaultImage()
        } else {
            makeVisible(image)
            // The extension comes from the URL path, so ".../scan.pdf" gives "pdf" and takes the
            // PDF branch.
            if (MimeTypeMap.getFileExtensionFromUrl(imageUrl) == "pdf") {
                val placeholder = BitmapFactory.decodeResource(resources, R.drawable.img_placeholder)
                image.setImageBitmap(placeholder)
                // The border stays plain until PdfReader's callback supplies the rendered file and
                // the preview becomes clickable.
                updateForDefaultImage()

                PdfReader().setPdf(URL(imageUrl), image) { file ->
                    updateForClickableImage()
                    image.setOnClickListener {
                        onClickPdf(file)
                    }
                }
            } else {
                val imageFetcher = ImageFetcher.getInstance(this)
                val placeholder = BitmapFactory.decodeResource(resources, R.drawable.img_placeholder)
                // Only exceptions thrown at once land here; the asynchronous outcome arrives
                // through FetcherListener.
                try {
                    imageFetcher.attachImage(imageUrl, image, placeholder, null, FetcherListener(this))
                } catch (e: Exception) {
                    updateForDefaultImage()
                }

            }
        }

        title = findViewById(R.id.title)
        title.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs on every change, including setText in updateView, so an empty title turns
            // saving off.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                canSave = title.text.toString().isNotEmpty()
                updateToolbar()
            }
        })
        fab = findViewById(R.id.fab)
        fab.setOnClickListener {
            onEditPressed()
        }
        // onResume calls updateView again, so it runs twice on first start.
        updateView()
    }

    /**
     * Transparent tint and no magnifier icon mark the preview as not openable.
     */
    private fun updateForDefaultImage() {
        imageBorder.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        makeGone(imageSearchIcon)
    }

    private fun updateForClickableImage() {
        imageBorder.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent))
        makeVisible(imageSearchIcon)
    }

    override fun onResume() {
        super.onResume()

        updateView()
    }

    /**
     * While editing, the share and delete menu and the button are hidden. Otherwise the done flag
     * is forced false and both are shown.
     */
    private fun updateToolbar() {
        if (isEditing) {
            setupToolbar(true, canSave, activityTitle)
            showEditShareDeleteMenu(false)
            fab.hide()
        } else {
            setupToolbar(true, false, activityTitle)
            showEditShareDeleteMenu(true)
            fab.show()
        }
    }

    /**
     * For a record with a null name and filename "scan.jpg", the title shows "scan.jpg" and stays
     * disabled. canSave is set after setText so the watcher cannot clear it.
     */
    private fun updateView() {
        updateToolbar()
        if (medicalRecord.name != null) {
            title.setText(medicalRecord.name)
            title.isEnabled = isEditing
        } else {
            title.setText(medicalRecord.filename)
            canSave = true
            title.isEnabled = false
        }
    }

    /**
     * Only the name is copied back; every other field is sent as received.
     */
    private fun fillFromView(r: MedicalRecord) {
        r.name = title.text.toString()
    }

    override fun onBackPressed() {
        // Set before super, which finishes the activity.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
        slideClose(this)
    }

    override fun onSharePressed() {
        val eventBus = EventBus.getDefault()
        eventBus.post(MedicalRecordEmailEvent(medicalRecord))
    }

    override fun onDeletePressed() {
        val alertDialog : AlertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(getString(R.string.delete_medical_record_title))
        alertDialog.setMessage(getString(R.string.delete_medical_record_confirm))

        // Confirming only posts the event; the DELETE request is built in
        // onEvent(DeleteMedicalRecordEvent).
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete_medical_record_positive)) { _, _ ->
            alertDialog.dismiss()

            val eventBus = EventBus.getDefault()
            eventBus.post(DeleteMedicalRecordEvent(medicalRecord))
        }

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.delete_medical_record_negative)) { _, _ ->
            alertDialog.dismiss()
        }

        alertDialog.show()
        // Called after show, once the dialog's buttons exist.
        Styling.alertDialogPreferNegative(this, alertDialog)
    }

    override fun onDonePressed() {
        fillFromView(medicalRecord)
        val documentEndpoint = getString(R.string.medical_record_endpoint, medicalRecord.id)
        val url = getString(R.string.base_server_url) + documentEndpoint

        // The whole record is serialized, including the name just copied from the title.
        val json = Gson().toJsonTree(medicalRecord)
        // Records without an id are created, existing ones are updated
        val request = AsyncRequest(
            if (medicalRecord.id == null) Request.Method.POST else Request.Method.PUT,
            url,
            json,
                { _: JsonElement ->
                    setResult(Activity.RESULT_OK)
                    finish()
                    slideClose(this)
                },
                { _: VolleyError ->
                    Toast.makeText(this, "There was an error adding a new document", Toast.LENGTH_LONG).show()
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    slideClose(this)
                }
        )
        RequestSingleton.getInstance(this).addToRequestQueue(request)
    }

    override fun onEditPressed() {
        super.onEditPressed()

        // Once set, later updateView calls keep the title enabled.
        isEditing = true
        updateView()

        title.requestFocus()
        // Puts the cursor after the existing text.
        title.setSelection(title.text.length)
    }

    /**
     * A nested class holding the activity explicitly; a completed fetch makes the preview open
     * ViewImageActivity.
     */
    class FetcherListener(private val editActivity: MedicalRecordEditActivity): ImageFetchListener {
        override fun onFetchFailed(imageView: ImageView, imgUrl: String, e: Exception) {
            editActivity.updateForDefaultImage()
        }

        override fun onFetchCompleted(imageView: ImageView, imgUrl: String, bm: Bitmap) {
            editActivity.updateForClickableImage()
            imageView.setOnClickListener {
                editActivity.onClickImage()
            }
        }

        override fun onFetchAdded(imageView: ImageView, imgUrl: String) {}

        override fun onFetchProgressChanged(imageView: ImageView, imgUrl: String, progress: Int, total: Int) {}
    }

    private fun onClickImage() {
        val i = Intent(this, ViewImageActivity::class.java)
        // Passes the URL, not the fetched bitmap, so the viewer loads the image itself.
        i.putExtra("imageUrl", medicalRecord.documentUrl)
        // The extra is a string resource id, an Int, not the text.
        i.putExtra("ga_event_id", R.string.ga_event_medical_record_image_viewed)
        startActivity(i)
        slideOpen(this)
    }

    private fun onClickPdf(file: File) {
        val i = Intent(this, ViewPdfActivity::class.java)
        i.putExtra("file", file)
        startActivity(i)
        slideOpen(this)
    }


    /**
     * An inner class, so it can use the activity's storage and startActivity. An empty result
     * string means success, and any other string is shown as a toast.
     */
    inner class DownloadAndEmailMedicalRecord: AsyncTask<MedicalRecord, Void, String>() {
        override fun doInBackground(vararg params: MedicalRecord): String {
            // Stored in this task's own field, which shadows the activity's record, so
            // onPostExecute reads the same record.
            medicalRecord = params[0]
            if (medicalRecord?.filename == null) {
                return "Filename not specified"
            }

            // fileInside returns null when the name resolves outside the external files directory.
            file = fileInside(getExternalFilesDir(null)?.absolutePath, medicalRecord!!.filename!!)
            if (file == null) {
                return "Invalid filename"
            }

            val url = URL(medicalRecord?.documentUrl)
            try {
                val connection = url.openConnection()
                // May be -1 when the server sends no length.
                val length = connection.contentLength
                // The whole body is held in memory, however long it is; the server may declare no
                // length (-1).
                val bytes = DataInputStream(connection.getInputStream()).use { input -> input.readBytes() }

                if (length != 0) {
                    DataOutputStream(FileOutputStream(file!!)).use { output ->
                        output.write(bytes)
                        output.flush()
                    }
                }
            } catch (e: IOException) {
                // A failed download or write is shown instead of the share sheet.
                return "The document could not be downloaded"
            }
            // The empty string tells onPostExecute to build the share intent.
            return ""
        }
        /**
         * Written on the background thread in doInBackground and read on the main thread in
         * onPostExecute.
         */
        private var medicalRecord: MedicalRecord? = null
        private var file: File? = null

        /**
         * With basePath "/a/files" and name "../x", the target's canonical path "/a/x" lacks the
         * prefix "/a/files/", so the result is null. A null basePath makes both the prefix and the
         * target resolve against the working directory.
         */
        private fun fileInside(basePath: String?, name: String): File? {
            // Trimming and then adding one separator keeps a sibling such as "/a/files2" from
            // matching the prefix "/a/files".
            val basePrefix = File(basePath ?: "").canonicalPath.trimEnd(File.separatorChar) + File.separator
            val target = File(basePath, name)
            return if (target.canonicalPath.startsWith(basePrefix)) target else null
        }

        override fun onPostExecute(result: String) {
            if (result.isEmpty()) {
                val action = Intent(Intent.ACTION_SEND)
                // Falls back to a fixed subject when the record has no name.
                action.putExtra(Intent.EXTRA_SUBJECT, medicalRecord?.name ?: "My document")
                medicalRecord?.notes?.let {
                    // Notes are treated as HTML and converted before they become the body text.
                    action.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(it))
                }

                // file is non-null here because an empty result is returned only after fileInside
                // succeeded.
                val uri = FileProvider.getUriForFile(this@MedicalRecordEditActivity, "com.lorrelio.betame.provider", file!!)
                action.putExtra(Intent.EXTRA_STREAM, uri)
                // The MIME type is guessed from the extension at the end of the content URI.
                val extension: String = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                action.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
                try {
                    // Failures such as no app to receive the intent are shown as a toast instead
                    // of crashing.
                    startActivity(action)
                } catch (e: Exception) {
                    Toast.makeText(this@MedicalRecordEditActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this@MedicalRecordEditActivity, result, Toast.LENGTH_LONG).show()
            }
        }
    }

    @Event
    fun onEvent(event: MedicalRecordEmailEvent) {
        // An event without a record is ignored.
        event.medicalRecord?.let {
            DownloadAndEmailMedicalRecord().execute(it)
        }
    }

    @Event
    fun onEvent(event: DeleteMedicalRecordEvent) {
        event.medicalRecord?.let { medicalRecord ->
            val documentEndpoint = getString(R.string.medical_record_endpoint, medicalRecord.id)
            val url = getString(R.string.base_server_url) + documentEndpoint

            val request = AsyncRequest(
                Request.Method.DELETE,
                url,
                null,
                { _: JsonElement ->
                    showLoading(false)
                    finish()
                    slideClose(this)
                },
                { error: VolleyError ->
                    showLoading(false)
                    // On failure the activity stays open and shows the server error.
                    Toast.makeText(this, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
                }
            )
            RequestSingleton.getInstance(this).addToRequestQueue(request)
            // Loading is shown after queueing; both callbacks hide it again.
            showLoading(true)
        }
    }
}
