/*
 * Accepts a string only when it holds exactly one @ with at least one character on each side.
 */
package com.lorrelio.utils

import java.util.regex.Pattern

class EmailValidator {
    companion object {
        private val pattern: Pattern = Pattern.compile(
            "\\A[^@]+@[^@]+\\z"
        )

        fun validate(email: String): Boolean {
            return pattern.matcher(email).matches()
        }
    }
}
