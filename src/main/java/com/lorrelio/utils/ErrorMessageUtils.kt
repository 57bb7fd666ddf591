/*
 * Turns a failed Volley request into a message for the user. getErrorMessage first reads the
 * response body and hands it to makeupRailsErrorMessage, which expects a JSON object whose
 * "errors" object maps field names to lists of messages and joins them into sentences. If that
 * gives null, or throws one of the exceptions caught here, a string resource is picked by the
 * error's subtype instead. Resources are read through the application context, so that context
 * must be available when this runs.
 */
package com.lorrelio.utils

import android.text.TextUtils
import android.widget.Toast
import com.android.volley.error.AuthFailureError
import com.android.volley.error.NoConnectionError
import com.android.volley.error.ParseError
import com.android.volley.error.ServerError
import com.android.volley.error.TimeoutError
import com.android.volley.error.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import java.util.Locale

object ErrorMessageUtils {
    val TAG = ErrorMessageUtils::class.java.simpleName

    fun getErrorMessage(error: VolleyError): String {
        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                val json = String(error.networkResponse.data)
                // A VolleyError built from a string returns that string as its message, so this is
                // just the raw body text.
                val message = VolleyError(json).message
                val newErrorMessage = makeupRailsErrorMessage(message)
                // Any non-null result is returned as it is, even an empty one from an empty
                // "errors" object.
                newErrorMessage?.let {
                    return it
                }
            }
        } catch (e: NullPointerException) {
            //Ignore
        } catch (e: ClassCastException) {
            // An "errors" value that is no object
        } catch (e: IllegalStateException) {
            // A body that is no object, or a field's messages that are no list
        }

        // Fallback for errors with no usable body: the subtype chooses the resource, and a
        // ServerError is split by status code so that a 404 gets its own message.
        val message = when (error) {
            is AuthFailureError -> R.string.error_email_password_incorrect
            is TimeoutError -> R.string.error_timeout
            is NoConnectionError -> R.string.error_no_connection
            is ServerError -> if(error.networkResponse.statusCode == 404) R.string.error_not_found else R.string.error_server
            is ParseError -> R.string.error_parse
            else -> R.string.oops
        }

        return LorreLioApplication.getContext().getString(message)
    }

    /**
     * Flattens the "errors" object into text, for example {"errors":{"email":["is invalid","is
     * taken"],"NAME":["is blank"]}} becomes "Email is invalid and is taken. Name is blank".
     * Returns null for a null or empty input.
     */
    private fun makeupRailsErrorMessage(errorJsonString: String?): String? {
        if (errorJsonString == null || TextUtils.isEmpty(errorJsonString)) {
            return null
        }

        val errorMessageBuilder = StringBuilder()
        try{
            // A body without an "errors" object makes getAsJsonObject return null, and the
            // resulting NullPointerException is caught in getErrorMessage, which then uses the
            // error-type message. Other shapes of body end there too.
            val errors = Gson().fromJson(errorJsonString, JsonElement::class.java)
                    .asJsonObject
                    .getAsJsonObject("errors")
                    .entrySet()
            var isFirstTime = true
            for (entry in errors) {
                if (!isFirstTime) {
                    errorMessageBuilder.append(". ")
                }
                // Capitalizes the first character of the key and lowercases the rest, using the
                // default locale.
                errorMessageBuilder.append(entry.key.substring(0, 1).uppercase(Locale.getDefault()) + entry.key.substring(1).lowercase(Locale.getDefault()))
                errorMessageBuilder.append(" ")
                var isFirstTimeMessageArray = true
                // Messages within one field are joined with " and ", and fields are separated by
                // ". ".
                for (message in entry.value.asJsonArray) {
                    if (!isFirstTimeMessageArray) {
                        errorMessageBuilder.append(" and ")
                    }
                    errorMessageBuilder.append(message.asString)
                    isFirstTimeMessageArray = false
                }
                isFirstTime = false
            }
        }catch (jsonSyntaxException: JsonSyntaxException){
            Toast.makeText(LorreLioApplication.getContext(),
                "Looks like that request didn't work.",Toast.LENGTH_LONG ).show()
            errorMessageBuilder.clear()
            errorMessageBuilder.append("Looks like that request didn't work.")

        }

        return errorMessageBuilder.toString()
    }
}
