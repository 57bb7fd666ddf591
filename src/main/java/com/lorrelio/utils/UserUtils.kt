/*
 * Styles a role badge TextView for a user. The label shows the user's role display name, and its
 * text colour and background are chosen by the lowercased role name; roles that are not recognised
 * hide the label.
 */
package com.lorrelio.utils

import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorrelio.R
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.model.User

object UserUtils {

    fun setUserLabel(label: TextView?, user: User?) {
        // A null user or null role name returns early, leaving the label's text and visibility
        // unchanged.
        if (user == null) return
        val roleName = user.roleName?.lowercase() ?: return

        label?.text = user.roleDisplayName

        // Matching is case-insensitive: for example, "Quit Coach" lowercases to "quit coach" and
        // gets coach styling.
        when (roleName) {
            "coach", "quit coach" -> {
                label?.makeVisible()
                label?.setTextColor(ContextCompat.getColor(label.context, R.color.coach_label_text))
                label?.setBackgroundResource(R.drawable.coach_label_background)
            }
            "nurse" -> {
                label?.makeVisible()
                label?.setTextColor(ContextCompat.getColor(label.context, R.color.nurse_label_text))
                label?.setBackgroundResource(R.drawable.nurse_label_background)
            }
            "community manager" -> {
                label?.makeVisible()
                label?.setTextColor(ContextCompat.getColor(label.context, R.color.community_manager_label_text))
                label?.setBackgroundResource(R.drawable.community_manager_label_background)
            }
            "developer" -> {
                label?.makeVisible()
                label?.setTextColor(ContextCompat.getColor(label.context, R.color.developer_label_text))
                label?.setBackgroundResource(R.drawable.developer_label_background)
            }
            "bot" -> {
                label?.makeVisible()
                label?.setTextColor(ContextCompat.getColor(label.context, R.color.bot_label_text))
                label?.setBackgroundResource(R.drawable.bot_label_background)
            }
            else -> label?.makeGone()
        }
    }
}
