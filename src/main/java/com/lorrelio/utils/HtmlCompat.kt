/*
 * Parses an HTML string into a styled Spanned, using the mode-taking Html.fromHtml from API 24
 * onward and the one-argument form on older devices.
 */
package com.lorrelio.utils

import android.os.Build
import android.text.Html
import android.text.Spanned

object HtmlCompat {

    fun fromHtml(html: String?): Spanned {

        val result: Spanned

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            result = Html.fromHtml(html)
        }

        return result

    }

}
