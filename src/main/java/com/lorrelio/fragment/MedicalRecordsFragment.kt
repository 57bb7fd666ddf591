/*
 * Shows the signed-in user's medical records and lets the user upload new ones as images. Each
 * onResume fetches the full list from the server and replaces the contents of the list that the
 * adapter shares. The FAB opens a dialog to crop a new image or pick one from the gallery. The
 * result comes back through onActivityResult, where the image is decoded, rotated and resized,
 * Base64-encoded and POSTed, and the server's reply is appended to the list. Between onResume and
 * onPause the fragment is registered on EventBus, so a MedicalRecordOpenEvent opens the record's
 * document URL.
 */
package com.lorrelio.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorrelio.R
import com.lorrelio.adapter.MedicalRecordAdapter
import com.lorrelio.event.MedicalRecordOpenEvent
import com.lorrelio.extensions.BitmapExtensions
import com.lorrelio.extensions.changeFab
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.model.MedicalRecord
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.BitmapUtils
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.ImageUtils
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import de.greenrobot.event.EventBus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

class MedicalRecordsFragment : LorreLioFragment(), FragmentLifeCycle {

    companion object {

        val TAG: String = MedicalRecordsFragment::class.java.simpleName

        fun newInstance(): MedicalRecordsFragment {
            return MedicalRecordsFragment()
        }
    }

    private lateinit var content: View
    private lateinit var emptyState: View
    private lateinit var loading: View
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds only the in-flight index request, so updateView can cancel it before starting another;
     * upload requests use a local variable and are never cancelled here.
     */
    private var request: AsyncRequest? = null

    /**
     * The adapter is given this same list instance, so every change to it must be followed by a
     * notify call on the adapter. It is never reassigned.
     */
    private val medicalRecords: MutableList<MedicalRecord> = LinkedList<MedicalRecord>()
    private lateinit var adapter: MedicalRecordAdapter
    private lateinit var dialog: AlertDialog //The dialog for selecting from camera or library
    private var photo: Bitmap? = null //The user's selected photo
    private var currentPhotoPath: String? = null //The current path of the photo the user has selected
    private var filename: String? = null //The filename of the image, used to let the server know what to call the image

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile_records, container, false)
        content = view.findViewById(R.id.content)
        emptyState = view.findViewById(R.id.empty_state)
        loading = view.findViewById(R.id.loading)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = MedicalRecordAdapter(activity, medicalRecords)
        recyclerView.adapter = adapter
        initDialog()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Sticky registration delivers the most recently posted sticky event as soon as the
        // fragment registers; onPause unregisters, so events are handled only while the fragment
        // is resumed.
        EventBus.getDefault().registerSticky(this)
        makeSlidingTabsGone()
        makeMultipleCommunitiesGone()
        updateView()
    }

    private fun updateView() {
        // Cancelling the previous fetch stops an older response from overwriting the list after a
        // newer request has started.
        request?.cancel()
        val user = UserSingleton.getInstance().user
        // When there is no user, nothing is fetched and the loading views keep whatever state they
        // had.
        if (user != null) {
            showLoading(true)
            // The endpoint string resource is formatted with the user id and appended to the base
            // server URL.
            val url = getString(R.string.base_server_url) + getString(R.string.medical_records_endpoint, user.id)
            request = AsyncRequest(Request.Method.GET, url, null,
                    { response -> onIndexResponse(response) },
                    { error ->
                        showLoading(false)
                        Log.i(TAG, error.toString())
                    }
            )
            RequestSingleton.getInstance(activity as Activity).addToRequestQueue(request)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    private fun initDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.select_image)
        // Option index 0 starts the crop flow; any other index opens the system content picker for
        // images.
        builder.setItems(R.array.picture_options_array) { dialog, which ->
            if (which == 0) {
                startCropImageActivity()
            } else {
                val intent = Intent()
                intent.type= "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                // Started from the activity, which hands its results to the current fragment.
                activity?.startActivityForResult(intent, IntentUtils.Request.IMAGE_PICK)
            }
        }

        dialog = builder.create()
    }


    private fun startCropImageActivity() {
        // The crop screen returns its result with CROP_IMAGE_ACTIVITY_REQUEST_CODE, which
        // onActivityResult handles below.
        CropImage.activity()
                .setActivityMenuIconColor(ContextCompat.getColor(context as Context, R.color.mn_melon_red))
                .setGuidelines(CropImageView.Guidelines.OFF)
                .start(activity as Activity)
    }


    override fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        val user = UserSingleton.getInstance().user

        // Cancelled or failed results go to super. OK results with any other request code are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IntentUtils.Request.IMAGE_PICK || requestCode == IntentUtils.Request.IMAGE_CAPTURE || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                //Determine photo based on the request code
                var photoUri: Uri? = null
                // A pick that brings no image must not upload the previous one again.
                photo = null
                when (requestCode) {
                    //Take photo
                    IntentUtils.Request.IMAGE_CAPTURE -> {
                        // Capture relies on currentPhotoPath already holding the path of the taken
                        // photo. Locale.US keeps the timestamp digits ASCII, giving a name of the
                        // form Photo-yyyy-MM-dd-HH-mm-ss.jpg.
                        photoUri = Uri.parse(currentPhotoPath)
                        photo = BitmapUtils.decodeBitmapFromPath(currentPhotoPath, null)
                        val pattern = "yyyy-MM-dd-HH-mm-ss"
                        val simpleDateFormat = SimpleDateFormat(pattern, Locale.US)
                        filename = "Photo-" + simpleDateFormat.format(Date()) + ".jpg"
                    }
                    //Open gallery
                    IntentUtils.Request.IMAGE_PICK -> {
                        if (data != null) {
                            photoUri = data.data
                            photo = BitmapUtils.decodeBitmapUri(photoUri, null, context as Context)
                            filename = File(photoUri.toString()).name
                        }
                    }
                    //Crop Image
                    CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                        val result = CropImage.getActivityResult(data)
                        photoUri = result.uri
                        photo = BitmapUtils.decodeBitmapUri(photoUri, null, context as Context)
                        filename = File(photoUri.toString()).name
                    }
                }

                // An upload happens only when decoding produced a bitmap. The rotate-and-resize
                // result is checked for null again before it is encoded.
                photo?.let {
                    //pre-processes image: rotates up, scales
                    photo = ImageUtils.rotateAndResizeBitmap(it, photoUri, activity)
                    photo?.let {b ->
                        val encodedString = BitmapExtensions.convertBitmapToBase64(b)
                        //Package Request JSON
                        val medicalRecord = MedicalRecord("", filename, encodedString)
                        val o = Gson().toJsonTree(medicalRecord)
                        val jsonObject = JsonObject()
                        // The body sent is shaped as {"medical_record": {...}}, which matches the
                        // key onUploadResponse reads back.
                        jsonObject.add("medical_record", o)
                        // Run Request
                        val url_create = getString(R.string.base_server_url) + getString(R.string.medical_records_endpoint, user?.id)
                        // The success handler appends the returned record. No loading state is
                        // shown before this upload starts.
                        val request = AsyncRequest(Request.Method.POST, url_create, jsonObject,
                                { response -> onUploadResponse(response) },
                                { error ->
                                    showLoading(false)
                                    Log.i(TAG, error.toString())
                                }
                        )

                        RequestSingleton.getInstance(activity as Activity).addToRequestQueue(request)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * EventBus finds this handler by the onEvent name and the parameter type, and opens the
     * record's documentUrl in whatever app handles ACTION_VIEW for it.
     */
    fun onEvent(event: MedicalRecordOpenEvent) {
        val medicalRecord: MedicalRecord? = event.medicalRecord
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(medicalRecord?.documentUrl)))
    }

    private fun onUploadResponse(jsonElement: JsonElement) {
        val gson = Gson()
        val medicalRecordJson = jsonElement.asJsonObject.getAsJsonObject("medical_record")
        // The new record is added at the end, so after the add the inserted position is size minus
        // one; for example, three records give position 2.
        val newRecord = gson.fromJson(medicalRecordJson, MedicalRecord::class.java)
        medicalRecords.add(newRecord)
        adapter.notifyItemInserted(medicalRecords.size - 1)
        showLoading(false)
    }

    private fun onIndexResponse(jsonElement: JsonElement) {
        val gson = Gson()
        val medicalRecordsArray = jsonElement.getAsJsonObject().getAsJsonArray("medical_records")
        val allMedicalRecords = gson.fromJson(medicalRecordsArray, Array<MedicalRecord>::class.java)
        // The list is cleared and refilled in place rather than replaced, because the adapter
        // holds a reference to this list instance.
        medicalRecords.clear()
        medicalRecords += allMedicalRecords.toList()
        adapter.notifyDataSetChanged()
        showLoading(false)
    }

    override fun styleFab(fab: FloatingActionButton?) {
        fab?.changeFab(R.color.fab_tint, R.drawable.icon_plus_dark)
    }

    override fun onFabClicked() {
        // The dialog is built once in onCreateView through initDialog, so it exists before the FAB
        // can be clicked.
        dialog.show()
    }

    /**
     * Passing true hides the content and the empty state behind the loading view. Passing false
     * shows the content and shows the empty state only when the list is empty, so with zero
     * records both are visible.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            content.makeGone()
            emptyState.makeGone()
            loading.makeVisible()
        }
        else {
            content.makeVisible()
            emptyState.visibility = if (medicalRecords.isEmpty()) View.VISIBLE else View.GONE
            loading.makeGone()
        }
    }
}
