// Stand-in for the file the kotlinx synthetic plugin generated for layout activity_edit_profile:
// one property per view id that EditProfileActivity uses, looked up with findViewById.
package kotlinx.android.synthetic.main.activity_edit_profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.textfield.TextInputLayout
import com.lorrelio.R
import com.lorrelio.view.MaterialSpinner

/**
 * Each property is an extension on any Activity and runs findViewById on every read, so nothing is
 * cached. The view comes from whatever content the activity holds at that moment, and each read
 * repeats the lookup.
 */
val Activity.avatarButton: View
    get() = findViewById(R.id.avatarButton)

val Activity.backgroundButton: View
    get() = findViewById(R.id.backgroundButton)

val Activity.changePasswordButton: View
    get() = findViewById(R.id.changePasswordButton)

/**
 * The type argument of findViewById is inferred from the declared property type. A view of another
 * class under this id therefore fails with ClassCastException when the property is read, not when
 * the layout is set.
 */
val Activity.profileAvatarPhoto: ImageView
    get() = findViewById(R.id.profileAvatarPhoto)

val Activity.userBackground: View
    get() = findViewById(R.id.userBackground)

val Activity.defaultBackground: View
    get() = findViewById(R.id.defaultBackground)

/**
 * A view kept in a variable stays the old one after a later setContentView; read the property
 * again to follow the new layout.
 */
val Activity.usernameEdit: EditText
    get() = findViewById(R.id.usernameEdit)

val Activity.usernameInput: TextInputLayout
    get() = findViewById(R.id.usernameInput)

val Activity.firstNameEdit: EditText
    get() = findViewById(R.id.firstNameEdit)

val Activity.firstNameInput: TextInputLayout
    get() = findViewById(R.id.firstNameInput)

val Activity.lastNameEdit: EditText
    get() = findViewById(R.id.lastNameEdit)

val Activity.lastNameInput: TextInputLayout
    get() = findViewById(R.id.lastNameInput)

val Activity.emailEdit: EditText
    get() = findViewById(R.id.emailEdit)

val Activity.emailInput: TextInputLayout
    get() = findViewById(R.id.emailInput)

val Activity.bioEdit: EditText
    get() = findViewById(R.id.bioEdit)

val Activity.bioInput: TextInputLayout
    get() = findViewById(R.id.bioInput)

/**
 * Typed only as View, so callers reach nothing beyond View members, such as visibility, without a
 * cast.
 */
val Activity.goalView: View
    get() = findViewById(R.id.goalView)

val Activity.goalEdit: EditText
    get() = findViewById(R.id.goalEdit)

val Activity.goalInput: TextInputLayout
    get() = findViewById(R.id.goalInput)

val Activity.locationView: View
    get() = findViewById(R.id.locationView)

val Activity.locationEdit: EditText
    get() = findViewById(R.id.locationEdit)

val Activity.locationInput: TextInputLayout
    get() = findViewById(R.id.locationInput)

val Activity.phoneView: View
    get() = findViewById(R.id.phoneView)

val Activity.phoneEdit: EditText
    get() = findViewById(R.id.phoneEdit)

val Activity.phoneInput: TextInputLayout
    get() = findViewById(R.id.phoneInput)

val Activity.dobView: View
    get() = findViewById(R.id.dobView)

val Activity.dobEdit: EditText
    get() = findViewById(R.id.dobEdit)

val Activity.dobInput: TextInputLayout
    get() = findViewById(R.id.dobInput)

val Activity.regionView: View
    get() = findViewById(R.id.regionView)

/**
 * The only typed lookups outside the platform and Material libraries are the three MaterialSpinner
 * ones, here and below.
 */
val Activity.regionSpinner: MaterialSpinner
    get() = findViewById(R.id.regionSpinner)

val Activity.districtView: View
    get() = findViewById(R.id.districtView)

val Activity.districtSpinner: MaterialSpinner
    get() = findViewById(R.id.districtSpinner)

val Activity.ethnicityView: View
    get() = findViewById(R.id.ethnicityView)

/**
 * The ids come from the app's generated R class, so removing one of these ids from the resources
 * makes this file fail to compile.
 */
val Activity.ethnicitySpinner: MaterialSpinner
    get() = findViewById(R.id.ethnicitySpinner)
