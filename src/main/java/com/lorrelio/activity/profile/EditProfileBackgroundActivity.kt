/*
 * Lets the user pick a profile background from a grid of server-side themes or upload a new image,
 * then hands the choice back to the calling screen. onCreate builds the header preview and a
 * three-column grid, and updateView fetches the themes and puts an "add new" tile at the head of
 * the shared themes list. Tapping a tile previews it; the add-new tile also opens a dialog that
 * starts either a crop flow or a gallery pick. onActivityResult encodes the returned image as
 * Base64, posts it, and reloads the grid on success. onDonePressed returns the current selection
 * through the result intent.
 */
package com.lorrelio.activity.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.adapter.ProfileBackgroundAdapter
import com.lorrelio.extensions.convertBitmapToBase64
import com.lorrelio.extensions.slideClose
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.ProfileTheme
import com.lorrelio.model.User
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.AlertUtils
import com.lorrelio.utils.BitmapUtils
import com.lorrelio.utils.DisplayUtils
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.ImageUtils
import com.lorrelio.utils.ProfileDetailsInitializer
import com.lorrelio.utils.UserSingleton
import com.lorrelio.view.BottomPaddingDecoration
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.Serializable

class EditProfileBackgroundActivity : LorreLioActivity(), ProfileBackgroundAdapter.ItemClickListener {

    /**
     * Created by initBackgroundImagePickerDialog during onCreate, so it is initialized before any
     * grid click can call show().
     */
    private lateinit var backgroundImagePickerDialog : AlertDialog
    /**
     * Read only by the capture branch of onActivityResult, as the file path of the photo.
     */
    private var backgroundImagePath : String? = null
    /**
     * Backing list handed to the adapter; updateView rebuilds it in place so that index 0 is
     * always the add-new placeholder.
     */
    private val themes: MutableList<ProfileTheme> = mutableListOf()
    private lateinit var profileBackgroundsAdapter: ProfileBackgroundAdapter
    /**
     * Comes from the "user" extra and may be null, in which case the themes URL is formatted with
     * a null id and no current theme is passed to the preview or the adapter.
     */
    private var userToEdit: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userToEdit = intent.getSerializableExtra("user") as User?
        setContentView(R.layout.activity_edit_profile_background)
        setupToolbar(true, false, R.string.bg_image_title)
        AvatarImageFetcher.attachImage(applicationContext, userToEdit?.profileImageUrl, findViewById(R.id.profileAvatarPhoto))
        val userBackground = findViewById<View>(R.id.userBackground)
        val defaultBackground = findViewById<View>(R.id.defaultBackground)
        ProfileDetailsInitializer.updateUserBackground(this, userBackground, defaultBackground, userToEdit?.profileTheme)
        initBackgroundImagePickerDialog()
        findViewById<RecyclerView>(R.id.profileThemesRecycler).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.profileThemesRecycler).isFocusable = false
        findViewById<RecyclerView>(R.id.profileThemesRecycler).addItemDecoration(BottomPaddingDecoration(DisplayUtils.dpToPx(102)))
        // Starts from the still-empty list; the real items arrive only when updateView's request
        // succeeds.
        profileBackgroundsAdapter = ProfileBackgroundAdapter(this, themes, userToEdit?.profileTheme)
        findViewById<RecyclerView>(R.id.profileThemesRecycler).adapter = profileBackgroundsAdapter
        findViewById<Button>(R.id.nextButton)?.setOnClickListener { onDonePressed() }
        updateView()
        // The listener is assigned last, so onItemClick cannot fire before the grid is fully set
        // up.
        profileBackgroundsAdapter.clickListener = this
    }

    /**
     * Reads the adapter's selection after a tap; the add-new placeholder opens the image-source
     * dialog, and every selection, placeholder included, is pushed to the header preview.
     */
    override fun onItemClick() {
        val selectedBackground = profileBackgroundsAdapter.selected
        if (selectedBackground?.getAddNew() == true) {
            backgroundImagePickerDialog.show()
        }
        ProfileDetailsInitializer.updateUserBackground(
            this,
            findViewById(R.id.userBackground),
            findViewById(R.id.defaultBackground),
            selectedBackground
        )
    }

    private fun updateView() {
        showLoading(true)
        // Themes are listed for the edited user, because the endpoint string is formatted with
        // userToEdit's id.
        val url = getString(R.string.base_server_url) + getString(R.string.themes_endpoint, userToEdit?.id)
        val getThemesRequest = AsyncRequest(Request.Method.GET, url, null,
            { responseJsonElement ->
                showLoading(false)
                val responseJsonObject = responseJsonElement.asJsonObject
                val wrapperId = getString(R.string.themes_wrapper)
                // The array sits under the key held in R.string.themes_wrapper, so a response with
                // two themes t1 and t2 under that key becomes the list [addNew, t1, t2].
                val responseJsonArray = responseJsonObject.getAsJsonArray(wrapperId)
                val userThemes = Gson().fromJson(responseJsonArray, Array<ProfileTheme>::class.java)
                // Clearing first keeps the reload after each upload from duplicating items.
                themes.clear()
                themes.add(ProfileTheme().apply { setAddNew(true) })
                themes.addAll(userThemes.asList())
                profileBackgroundsAdapter.setProfileThemes(themes, userToEdit?.profileTheme)
            },
            { error ->
                showLoading(false)
                // On failure the list is left as it was, and only a long toast shows the error.
                Toast.makeText(this, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
            }
        )
        RequestSingleton.getInstance(this).addToRequestQueue(getThemesRequest)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        slideClose()
    }

    /**
     * Always finishes with RESULT_OK; when nothing is selected the intent carries no extras, so
     * the caller must treat a missing ARG_PROFILE_THEME as no change.
     */
    override fun onDonePressed() {
        val returnIntent = Intent()
        val selectedBackground = profileBackgroundsAdapter.selected
        if (selectedBackground != null) {
            returnIntent.putExtra(ARG_PROFILE_THEME, profileBackgroundsAdapter.selected as Serializable)
            // The id is cast to a nullable Serializable, so a theme without an id still stores the
            // key with a null value.
            returnIntent.putExtra(ARG_PROFILE_THEME_ID, selectedBackground.id as Serializable?)
        }
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
        slideClose()
    }

    private fun initBackgroundImagePickerDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.select_image)
        builder.setItems(R.array.picture_options_array) { dialog, which ->
            when (which) {
                0 -> startCropImageActivity()
                else -> {
                    val pickPhotoIntent = Intent()
                    pickPhotoIntent.type = "image/*"
                    pickPhotoIntent.action = Intent.ACTION_GET_CONTENT
                    startActivityForResult(pickPhotoIntent, BACKGROUND_IMAGE_PICK)
                }
            }
        }
        backgroundImagePickerDialog = builder.create()
    }

    private fun startCropImageActivity() {
        // start picker to get image for cropping and then use the image in cropping activity
        CropImage.activity()
            .setActivityMenuIconColor(ContextCompat.getColor(this, R.color.mn_melon_red))
            .setGuidelines(CropImageView.Guidelines.OFF)
            .start(this)
    }

    /**
     * Handles gallery, camera and crop results alike: each branch yields a source Uri and a
     * decoded bitmap. These are then rotated, resized and Base64-encoded, and uploaded as a new
     * theme for the logged-in user.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val loggedInUser = UserSingleton.getInstance().user
        super.onActivityResult(requestCode, resultCode, intent)
        
        // photo taken from camera or retrieved from library
        if (resultCode != Activity.RESULT_OK || (requestCode != BACKGROUND_IMAGE_PICK && requestCode != BACKGROUND_IMAGE_CAPTURE && requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE))
            return

        // Cancelled results and foreign request codes were filtered out above, so only the three
        // handled codes reach this point.
        var rotatedAndResizedBitmap: Bitmap? = null
        var originalImageUri: Uri? = null
        when (requestCode) {
            BACKGROUND_IMAGE_CAPTURE -> {
                originalImageUri = Uri.parse(backgroundImagePath)
                rotatedAndResizedBitmap = BitmapUtils.decodeBitmapFromPath(backgroundImagePath, null)
            }
            BACKGROUND_IMAGE_PICK -> {
                // A gallery result without data leaves the bitmap null, which ends the handler
                // quietly below.
                if (intent != null) {
                    originalImageUri = intent.data
                    rotatedAndResizedBitmap = BitmapUtils.decodeBitmapUri(originalImageUri, null, applicationContext)
                }
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // getActivityResult unpacks the crop activity's result, whose uri points to the
                // cropped image.
                val result = CropImage.getActivityResult(intent)
                originalImageUri = result.uri
                rotatedAndResizedBitmap = BitmapUtils.decodeBitmapUri(originalImageUri, null, applicationContext)
            }
            else -> {
                return
            }
        }

        // If decoding failed, nothing is uploaded and no message is shown.
        if (rotatedAndResizedBitmap == null) {
            return
        }

        rotatedAndResizedBitmap = ImageUtils.rotateAndResizeBitmap(rotatedAndResizedBitmap, originalImageUri, this)
        val base64BitmapImage = rotatedAndResizedBitmap.convertBitmapToBase64()

        // The upload uses the logged-in user's id from UserSingleton, read at the top of this
        // method, while the list in updateView uses userToEdit's id.
        var urlEndPoint = getString(R.string.themes_endpoint, loggedInUser?.id)
        val url = getString(R.string.base_server_url) + urlEndPoint
        var profileBackgroundImage = ProfileTheme()
        profileBackgroundImage.imageData = base64BitmapImage
        // The body nests the serialized ProfileTheme, with only imageData set, under the key from
        // R.string.user_theme_image_wrapper; Gson by default omits the fields left null.
        val profileThemeJson = Gson().toJsonTree(profileBackgroundImage).asJsonObject
        val backgroundImageJson = JsonObject().apply {
            add(getString(R.string.user_theme_image_wrapper), profileThemeJson)
        }
        val postBackgroundImageRequest = AsyncRequest(Request.Method.POST, url, backgroundImageJson,
            { _ ->
                val successMessage = getString(R.string.bg_image_confirmation)
                AlertUtils.showPopupAlert(this, R.drawable.icon_camera, successMessage)
                // Reloading the themes makes the uploaded image appear in the grid.
                updateView()
            },
            { error ->
                showLoading(false)
                Toast.makeText(this, ErrorMessageUtils.getErrorMessage(error), Toast.LENGTH_LONG).show()
            }
        )
        val volleyQueue = RequestSingleton.getInstance(this)
        volleyQueue.addToRequestQueue(postBackgroundImageRequest)
    }

    companion object {
        /**
         * Request codes for startActivityForResult; they must differ from
         * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE for the dispatch in onActivityResult to stay
         * unambiguous.
         */
        private const val BACKGROUND_IMAGE_PICK = 1
        private const val BACKGROUND_IMAGE_CAPTURE = 2
        /**
         * Extra keys for the result intent built in onDonePressed.
         */
        const val ARG_PROFILE_THEME = "profile_theme"
        const val ARG_PROFILE_THEME_ID = "profile_theme_id"
        const val PROFILE_THEME_RESULT = 152
    }

}
