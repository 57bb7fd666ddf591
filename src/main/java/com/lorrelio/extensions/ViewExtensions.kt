/*
 * Kotlin extensions that switch view visibility, dim and enable buttons, and fade, resize or
 * re-margin views with animators. They also switch a password field between masked and shown, and
 * swap a floating action button's tint and icon. The fade builds on the visibility helpers: it
 * makes the view visible before animating and sets GONE once it ends at zero opacity.
 */
package com.lorrelio.extensions

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

const val buttonDisabledAlpha = 0.25f
val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

val View.isGone: Boolean
    get() = visibility == View.GONE

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

/**
 * Plain-argument twins of the extensions; each JvmName gives a distinct JVM name, since each would
 * otherwise compile to the same static signature as its extension.
 */
@JvmName("makeVisibleOf") fun makeVisible(view: View) = view.makeVisible()
@JvmName("makeGoneOf") fun makeGone(view: View) = view.makeGone()
@JvmName("makeInvisibleOf") fun makeInvisible(view: View) = view.makeInvisible()

fun Button.disableButton() {
    isEnabled = false
    // 0.25 opacity makes the disabled state visible; enableButton restores 1.
    alpha = buttonDisabledAlpha
}

fun Button.enableButton() {
    isEnabled = true
    alpha = 1f
}

/**
 * Example: to = 0.5 leaves the view visible at half opacity; to = 0 fades it out and then sets
 * GONE, so a later call with 0 returns at once.
 */
fun View.animateAlphaTo(to: Float, duration: Long = 100) {
    // if the current visibility is GONE and we are animating to 0f opacity, do nothing
    if (visibility == View.GONE && to == 0f) return

    // else make sure we are visible and animate
    makeVisible()

    // animate using ViewPropertyAnimator
    animate()
        .alpha(to)
        .setDuration(duration)
        .withEndAction {
            // make gone at the end of animation if alpha dropped to 0f
            if (to == 0f) {
                makeGone()
            }
        }
}

fun TextInputEditText.showHidePassword(selected: Boolean) {
    inputType =
        (if (selected) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD) or InputType.TYPE_CLASS_TEXT
    typeface = Typeface.MONOSPACE // "all glyphs have the same width"
    // Puts the cursor at the end of the text after the input type changes.
    setSelection(length())
}

fun FloatingActionButton.changeFab(@ColorRes colorRes: Int, @DrawableRes imageRes: Int) {
    // Tint and icon change between hide and show, so the new look appears as the button comes
    // back.
    hide()
    imageTintList = ContextCompat.getColorStateList(context, colorRes)
    setImageResource(imageRes)
    show()
}

fun View.animateHeight(to: Int, duration: Long = 200) {
    // Starts from the current layoutParams.height, so the view needs a concrete pixel height; e.g.
    // 0 to 300 grows it over 200 ms.
    val animation = ValueAnimator.ofInt(layoutParams.height, to)
        .setDuration(duration)
    animation.addUpdateListener { value ->
        layoutParams.height = value.animatedValue as Int
        requestLayout()
    }
    // make the animation object and configure the interpolator
    val animSet = AnimatorSet()
    // The set wraps one animator only to apply the ease-in-ease-out interpolator.
    animSet.play(animation)
    animSet.interpolator = AccelerateDecelerateInterpolator()
    animSet.start()
}

fun ViewGroup.animateBottomMargin(to: Int, duration: Long = 200) {
    // Throws ClassCastException unless the view's layout params support margins.
    val params = layoutParams as ViewGroup.MarginLayoutParams
    val animation = ValueAnimator.ofInt(params.bottomMargin, to)
        .setDuration(duration)
    animation.addUpdateListener { value ->
        params.bottomMargin = value.animatedValue as Int
        layoutParams = params
        requestLayout()
    }
    // make the animation object and configure the interpolator
    val animSet = AnimatorSet()
    animSet.play(animation)
    animSet.interpolator = AccelerateDecelerateInterpolator()
    animSet.start()
}
