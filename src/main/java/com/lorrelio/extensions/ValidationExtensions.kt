/*
 * Text-change listeners and live validation for text fields. validate attaches a listener to the
 * layout's EditText and then runs the same check once at once, so prefilled text shows its error
 * and button state before any typing. Each check sets the layout's error and asks the activity to
 * dim or restore its done button.
 */
package com.lorrelio.extensions

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.lorrelio.activity.LorreLioActivity

inline fun EditText.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}

inline fun TextInputLayout.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    // If the layout has no EditText, no listener is attached and the callback never fires.
    editText?.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}

fun TextInputLayout.validate(activity: LorreLioActivity, validator: (String) -> Boolean, message: String) {
    this.afterTextChanged {
        val isEmpty = it.isEmpty()
        // Empty text never shows the error; only non-empty text that the validator rejects does.
        val isInvalid = !isEmpty && !validator(it)
        this.error = if (isInvalid) message else null

        // True only when the activity has an inputValidation and it returns false; a null
        // inputValidation leaves the button undimmed.
        val emptyInputs = activity.inputValidation?.let { it() } == false
        activity.showDoneDimmedButton(emptyInputs)
    }

    // Repeats the listener's check for the text present at call time.
    val isEmpty = editText?.text?.isEmpty() == true
    val isInvalid = !isEmpty && validator(editText?.text.toString()) == false
    this.error = if (isInvalid) message else null

    val emptyInputs = activity.inputValidation?.let { it() } == false
    activity.showDoneDimmedButton(emptyInputs)
}
