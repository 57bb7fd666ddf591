/*
 * Lets the user edit a profile passed in as the "user" intent extra, holding edits both in the
 * form's views and in pending fields until they are copied onto that User. updateView fills every
 * field and spinner from userToEdit, and commitChanges copies the form back. onActivityResult runs
 * commitChanges before any updateView, so typed text survives a trip to the theme or image
 * screens. Avatar images come from the cropper or a content picker, are decoded, rotated and
 * resized, then stored base64-encoded in profileImageData. Pressing done commits the form and
 * sends the user to Api.updateUser, whose success result becomes the shared user before the screen
 * closes.
 */
package com.lorrelio.activity.profile

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.event.UserRetrievedEvent
import com.lorrelio.extensions.convertBitmapToBase64
import com.lorrelio.extensions.dateAsChattyString
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.slideOpen
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.imagefetcher.CircleImageReshaper
import com.lorrelio.model.ProfileTheme
import com.lorrelio.model.User
import com.lorrelio.network.Api
import com.lorrelio.utils.BitmapUtils
import com.lorrelio.utils.ImageUtils
import com.lorrelio.utils.ProfileDetailsInitializer
import com.lorrelio.utils.SettingsSingleton
import com.lorrelio.utils.Styling
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.Validations
import com.lorrelio.view.MaterialSpinner
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.activity_edit_profile.*

import java.util.Calendar
import java.util.Date

class EditProfileActivity : LorreLioActivity() {
    /**
     * Latest avatar bitmap chosen on this screen; photoEncoded holds its base64 form, and
     * commitChanges writes that form only while photo is non-null.
     */
    private var photo: Bitmap? = null
    private var photoEncoded: String? = null
    /**
     * The user being edited, changed in place by commitChanges and onActivityResult; it is null
     * when the intent carries no "user" extra, and every access to it is null-safe.
     */
    private var userToEdit: User? = null
    private lateinit var dialog: AlertDialog
    /**
     * Seeds and records the date picker: it starts at the stored birth date when there is one, and
     * each chosen date is written back so the next opening shows it.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Pending choices from the date picker and spinners; null means no change, so commitChanges
     * leaves the user's existing value in place.
     */
    private var dobSet: Date? = null
    private var regionSet: String? = null
    private var districtSet: String? = null
    private var ethnicitySet: String? = null
    /**
     * District to re-select whenever the region spinner rebuilds the district list. updateView
     * sets it from the user, and it is cleared when a region's list lacks it, but a choice made on
     * the district spinner goes only to districtSet.
     */
    private var district: String? = null
    private var currentPhotoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // The cast yields null when the extra is missing.
        userToEdit = intent.getSerializableExtra("user") as User?
        initDialog()

        avatarButton.setOnClickListener { dialog.show() }

        backgroundButton.setOnClickListener {
            val intent = Intent(this, EditProfileBackgroundActivity::class.java)
            intent.putExtra("user", userToEdit)
            // PROFILE_THEME_RESULT is matched in onActivityResult to read back the chosen theme.
            startActivityForResult(intent, EditProfileBackgroundActivity.PROFILE_THEME_RESULT)
            slideOpen(this)
        }

        // Each watcher like this one clears its field's error as soon as the text changes.
        usernameEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                usernameInput.error = null
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })

        // Region and district spinners replace the free-text location only when the profile has
        // both. A null user falls to the location branch, because the checks compare with true.
        when {
            userToEdit?.profileHasRegion() == true && userToEdit?.profileHasDistrict() == true -> {
                regionView.makeVisible()
                districtView.makeVisible()
                locationView.makeGone()

                // Changing region reloads that region's districts, keeps district only if the new
                // list contains it, rebuilds the district spinner and enables it. A negative
                // position clears the pending region and leaves the district spinner empty and
                // disabled.
                regionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        val districts: List<String>
                        if (position >= 0) {
                            val region = parent.adapter.getItem(position + 1) as String
                            regionSet = region
                            districts = SettingsSingleton.getInstance().getDistricts(region)
                            if (!districts.contains(district)) {
                                district = null
                            }

                            updateSpinner(districtSpinner, districts, district)
                            districtSpinner.isEnabled = true
                        } else {
                            regionSet = null
                            districts = arrayListOf()
                            updateSpinner(districtSpinner, districts, null)
                            districtSpinner.isEnabled = false
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>) {
                    }
                }

                // A negative position clears the pending district, so commitChanges then keeps the
                // stored one.
                districtSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        if (position >= 0) {
                            districtSet = parent.adapter.getItem(position + 1) as String
                        } else {
                            districtSet = null
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            else -> {
                locationView.makeVisible()
                regionView.makeGone()
                districtView.makeGone()

                locationEdit.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                        locationInput.error = null
                    }

                    override fun afterTextChanged(editable: Editable) {}
                    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
                })
            }
        }

        bioEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                bioInput.error = null
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })

        goalView.makeVisible()
        goalEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                goalInput.error = null
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })

        firstNameEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                firstNameInput.error = null
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })
        lastNameEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                lastNameInput.error = null
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })
        // Unlike the other fields, the email error is set here. Non-empty text that fails
        // Validations.isValidEmail shows the error and asks the parent to bring the input into
        // view, while empty or valid text clears it.
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                when {
                    emailEdit.text.toString().isNotEmpty() && !Validations.isValidEmail(emailEdit.text.toString()) -> {
                        emailInput.error = "Please enter a valid email address"
                        emailInput.parent.requestChildFocus(emailInput, emailInput)
                    }
                    else -> emailInput.error = null
                }
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })

        // Phone, birth date and ethnicity rows show only when the matching profileHas check is
        // true. The hidden phone text still reaches commitChanges, as updateView filled it.
        when {
            userToEdit?.profileHasPhone() == true -> {
                phoneView.makeVisible()
                phoneEdit.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                        phoneInput.error = null
                    }

                    override fun afterTextChanged(editable: Editable) {}
                    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
                })
            }
            else -> phoneView.makeGone()
        }

        when {
            userToEdit?.profileHasDob() == true -> {
                dobView.makeVisible()
                // Removing the key listener stops typing, so the date can only come from the
                // picker, which opens on focus or click.
                dobEdit.keyListener = null
                // Calendar months are zero-based, so this default is 1 February 1980; updateView
                // below replaces it when the user already has a birth date.
                calendar.set(1980, 1, 1)
                dobEdit.setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        dobInput.error = null
                        datePickerDialog()
                    }
                }
                dobEdit.setOnClickListener { datePickerDialog() }
            }
            else -> dobView.makeGone()
        }

        when {
            // A negative position clears the pending ethnicity; otherwise the adapter item one
            // past the position becomes the pending value.
            userToEdit?.profileHasEthnicity() == true -> {
                ethnicityView.makeVisible()
                ethnicitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        when {
                            position >= 0 -> ethnicitySet = parent.adapter.getItem(position + 1) as String
                            else -> ethnicitySet = null
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }
            }
            else -> ethnicityView.makeGone()
        }

        // Runs after all listeners are attached, filling the form and building every spinner's
        // adapter.
        updateView()

        // Password changes go to a separate screen that returns no result here.
        changePasswordButton.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
            slideOpen(this)
        }
    }

    /**
     * Refreshes the whole form from userToEdit, so anything typed but not yet committed is
     * overwritten; callers run commitChanges first when that matters.
     */
    private fun updateView() {
        ProfileDetailsInitializer.updateUserBackground(this, userBackground, defaultBackground, userToEdit?.profileTheme)

        // An avatar is drawn here only for the "uploaded" option or no option. A non-null
        // profileImageData shows the in-memory photo cut to a circle; otherwise a profile URL is
        // fetched. Any other option leaves the image view as it is.
        when (userToEdit?.profileImageOption) {
            null, "uploaded" -> when {
                userToEdit?.profileImageData != null -> profileAvatarPhoto.setImageBitmap(CircleImageReshaper.reshaper(photo))
                userToEdit?.profileImageUrl != null -> AvatarImageFetcher.attachImage(applicationContext, userToEdit?.profileImageUrl, profileAvatarPhoto)
            }
        }
        usernameEdit.setText(userToEdit?.username)
        locationEdit.setText(userToEdit?.location)
        bioEdit.setText(userToEdit?.bio)
        firstNameEdit.setText(userToEdit?.firstName)
        lastNameEdit.setText(userToEdit?.lastName)
        emailEdit.setText(userToEdit?.email)
        goalEdit.setText(userToEdit?.goal)
        phoneEdit.setText(userToEdit?.phoneNumber)
        dobSet = userToEdit?.dob
        if (dobSet != null) {
            dobEdit.setText(dobSet?.dateAsChattyString())
            calendar.time = dobSet
        }

        var region = userToEdit?.region
        district = userToEdit?.district
        // Saved values that the settings no longer list are dropped before the spinners are built.
        // A region missing from regions clears both region and district and gives the district
        // spinner an empty list. A known region with an unknown district keeps the region and
        // clears only the district.
        if (region != null && !SettingsSingleton.getInstance().regions.contains(region)) region = null
        if (region == null) district = null
        else if (!SettingsSingleton.getInstance().getDistricts(region).contains(district)) district = null
        updateSpinner(regionSpinner, SettingsSingleton.getInstance().regions, region)
        if (region != null) updateSpinner(districtSpinner, SettingsSingleton.getInstance().getDistricts(region), district)
        else updateSpinner(districtSpinner, arrayListOf(), null)

        updateSpinner(ethnicitySpinner, SettingsSingleton.getInstance().ethnicities, userToEdit?.ethnicity)
    }

    override fun onResume() {
        super.onResume()
        setupToolbar(true, true, R.string.title_activity_edit_profile)
        showExitButton(true)
    }

    private fun initDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.select_image)
        // Item 0 opens the cropper. Any other item asks for an image through ACTION_GET_CONTENT,
        // whose result comes back under IMAGE_PICK.
        dialogBuilder.setItems(R.array.picture_options_array) { _, which ->
            when (which) {
                0 -> startCropImageActivity()
                else -> {
                    val intent = Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    startActivityForResult(intent, IMAGE_PICK)
                }
            }
        }
        dialog = dialogBuilder.create()
    }


    /**
     * Uses an oval crop with a fixed aspect ratio; the result returns to onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun startCropImageActivity() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .start(this)
    }

    /**
     * Text fields are always copied, even from hidden rows. Photo, date and spinner values are
     * copied only when set, so an untouched or cleared choice keeps the user's stored value.
     */
    private fun commitChanges() {
        userToEdit?.username = usernameEdit.text.toString()
        userToEdit?.location = locationEdit.text.toString()
        userToEdit?.bio = bioEdit.text.toString()
        userToEdit?.firstName = firstNameEdit.text.toString()
        userToEdit?.lastName = lastNameEdit.text.toString()
        userToEdit?.email = emailEdit.text.toString()
        if (photo != null) userToEdit?.profileImageData = photoEncoded
        userToEdit?.goal = goalEdit.text.toString()
        userToEdit?.phoneNumber = phoneEdit.text.toString()
        if (dobSet != null) userToEdit?.dob = dobSet
        if (regionSet != null) userToEdit?.region = regionSet
        if (districtSet != null) userToEdit?.district = districtSet
        if (ethnicitySet != null) userToEdit?.ethnicity = ethnicitySet
    }

    override fun onDonePressed() {
        commitChanges()
        // The screen closes once the server has saved the edits; a failure keeps them here.
        save()
    }

    private fun save() {
        showLoading(true)
        // On success the returned user becomes UserSingleton's user, refreshes the form and is
        // posted as a sticky UserRetrievedEvent, which subscribers registering later still
        // receive. The failure callback shows its message in a long toast.
        Api.updateUser(this, userToEdit, {
            showLoading(false)
            UserSingleton.getInstance().user = it
            updateView()
            EventBus.getDefault().postSticky(UserRetrievedEvent(it))
            finish()
        }, {
            showLoading(false)
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var uri: Uri? = null
        // Keeps what was typed, since updateView below refills the fields from userToEdit.
        commitChanges()
        // A theme result replaces both the theme and its id; a missing id extra becomes -1.
        if (resultCode == RESULT_OK && requestCode == EditProfileBackgroundActivity.PROFILE_THEME_RESULT) {
            userToEdit?.profileTheme = data?.getSerializableExtra("profile_theme") as ProfileTheme?
            userToEdit?.profileThemeId = data?.getIntExtra("profile_theme_id", -1)
            updateView()
        }
        // The cropper's result and a picked image each give a uri and a bitmap decoded against
        // profileAvatarPhoto; a pick without data leaves photo unchanged.
        if (resultCode == RESULT_OK && (requestCode == IMAGE_PICK || requestCode == IMAGE_CAPTURE || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)) {
            if (requestCode == IMAGE_CAPTURE) {
                uri = Uri.parse(currentPhotoPath)
                photo = BitmapUtils.decodeBitmapFromPath(currentPhotoPath, profileAvatarPhoto)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                uri = CropImage.getActivityResult(data).uri
                photo = BitmapUtils.decodeBitmapUri(uri, profileAvatarPhoto, applicationContext)
            } else if (data != null) {
                uri = data.data
                photo = BitmapUtils.decodeBitmapUri(uri, profileAvatarPhoto, applicationContext)
            }
            // The bitmap is then rotated and resized using its uri. Only a non-null result is
            // encoded, stored in profileImageData and shown, so a failed step leaves
            // profileImageData unchanged.
            if (photo != null) {
                photo = ImageUtils.rotateAndResizeBitmap(photo!!, uri, this)
                if (photo != null) {
                    photoEncoded = photo!!.convertBitmapToBase64()
                    userToEdit?.profileImageData = photoEncoded
                    updateView()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Hides the keyboard first, since the picker can open when the date field gains focus.
     */
    private fun datePickerDialog() {
        hideSoftKeyboard(rootView)
        // The picker starts at calendar's date, and setting a date writes it into both calendar
        // and dobSet.
        val datePickerDialog = DatePickerDialog(this, R.style.datepicker, DatePickerDialog.OnDateSetListener { view, year, month, day ->
            calendar[Calendar.YEAR] = year
            calendar[Calendar.MONTH] = month
            calendar[Calendar.DAY_OF_MONTH] = day
            dobSet = calendar.time
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])

        // The text is refreshed only while dobSet holds a date.
        datePickerDialog.setOnDismissListener {
            if (dobSet != null) {
                dobEdit.setText(dobSet?.dateAsChattyString())
            }
        }
        // Cancelling clears dobSet, so commitChanges then keeps the stored birth date.
        datePickerDialog.setOnCancelListener {
            dobSet = null
        }

        // Future dates cannot be picked.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()

        Styling.datePickerPreferPositive(this, datePickerDialog)
    }

    private fun hideSoftKeyboard(view: View) {
        // A null service is skipped by the null-safe call.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Selects one past the value's index, so an absent or null value (index -1) selects position
     * 0. For example, with [A, B, C] and "B", indexOf gives 1 and the selection is 2.
     */
    private fun updateSpinner(spinner: MaterialSpinner, array: List<String>, initValue: String?) {
        val adapter = getSpinnerAdapter(array)
        spinner.adapter = adapter
        spinner.setSelection(adapter.indexOf(initValue) + 1)
    }

    /**
     * Linear scan comparing each item with ==, returning -1 when nothing matches.
     */
    private fun ArrayAdapter<*>.indexOf(value: Any?): Int {
        for (i in 0 until count) {
            if (getItem(i) == value) return i
        }
        return -1
    }

    /**
     * Uses the dropdown layout both for the closed spinner and for its drop-down list.
     */
    private fun getSpinnerAdapter(array: List<String>): ArrayAdapter<String> {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, array)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    companion object {
        /**
         * Request codes for onActivityResult. They must stay distinct from
         * EditProfileBackgroundActivity.PROFILE_THEME_RESULT and from
         * CropImage's code.
         */
        private const val IMAGE_PICK = 1 // int value for galleryPickerIntent requestCode
        private const val IMAGE_CAPTURE = 2 // int value for cameraCaptureIntent requestCode
    }
}
