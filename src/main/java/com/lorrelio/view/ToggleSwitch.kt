package com.lorrelio.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * The on/off switch of reminder rows.
 */
class ToggleSwitch(context: Context, attrs: AttributeSet?) : SwitchCompat(context, attrs)
