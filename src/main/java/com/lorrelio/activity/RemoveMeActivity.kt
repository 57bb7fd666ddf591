/*
 * Lets the user delete their account and, when the settings provide exactly two leaving questions,
 * first collects a leaving survey. Confirming in a dialog runs deleteMe. While adapter is
 * non-null, deleteMe PUTs the survey answers on the user record, then clears adapter and calls
 * itself again. That second pass sends the DELETE, and on success shows a farewell message and
 * logs out. The adapter field therefore doubles as the flag for survey answers that still need to
 * be sent.
 */
package com.lorrelio.activity

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelio.R
import com.lorrelio.adapter.MultipleOptionsAdapter
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.extensions.slideClose
import com.lorrelio.network.AsyncRequest
import com.lorrelio.network.RequestSingleton
import com.lorrelio.utils.ErrorMessageUtils
import com.lorrelio.utils.SettingsSingleton
import com.lorrelio.utils.Styling
import com.lorrelio.utils.UserSingleton
import java.util.TreeSet

class RemoveMeActivity : LorreLioActivity() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Non-null only while survey answers remain unsent; deleteMe nulls it after the PUT succeeds,
     * so its next call takes the delete branch.
     */
    private var adapter: MultipleOptionsAdapter? = null
    private lateinit var howToImprove: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_remove_me)
        setupToolbar(true, false, R.string.remove_me_from_app)

        val leavingSurvey = findViewById<View>(R.id.leaving_survey)
        val simpleTitle = findViewById<TextView>(R.id.simple_title)
        howToImprove = findViewById(R.id.how_to_improve)

        val leavingQuestions = SettingsSingleton.getInstance().leavingQuestions

        // Any other count, including zero, hides the survey and leaves adapter null, so deleteMe
        // goes straight to the DELETE request.
        if (leavingQuestions.size == 2) {
            leavingSurvey.makeVisible()
            simpleTitle.makeGone()

            findViewById<TextView>(R.id.question1_label).text = leavingQuestions[0].label
            findViewById<TextView>(R.id.question2_label).text = leavingQuestions[1].label

            recyclerView = findViewById(R.id.recycler_view)
            val linearLayoutManager = LinearLayoutManager(this)
            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
            recyclerView.layoutManager = linearLayoutManager
            // Lists the first question's options with an empty TreeSet as the starting selection.
            adapter = MultipleOptionsAdapter(leavingQuestions[0].options, TreeSet(), null)
            recyclerView.adapter = adapter
            recyclerView.isFocusable = false
        } else {
            leavingSurvey.makeGone()
            simpleTitle.makeVisible()
            adapter = null
        }


        findViewById<Button>(R.id.remove_me_btn).setOnClickListener {
            //single dialog box OK Cancel
            val alertDialog = AlertDialog.Builder(this).create()
            //setting the main title
            alertDialog.setTitle(getString(R.string.delete_me_title))
            //modify text
            alertDialog.setMessage(getString(R.string.remove_me_confirm))
            //the positive button confirms the removal

            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.remove_me_positive)
            ) { _, _ ->
                alertDialog.dismiss()
                // The dialog is dismissed before the requests start; progress is then shown only
                // through showLoading.
                deleteMe()
            }
            //the negative button closes the screen
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.remove_me_negative)
            ) { _, _ ->
                alertDialog.dismiss()
                // Cancelling closes the whole screen, not only the dialog.
                finish()
                slideClose()
            }
            alertDialog.show()
            // Called after show(), because the dialog's buttons exist only once it is shown.
            Styling.alertDialogPreferNegative(this, alertDialog)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        slideClose()
    }

    private fun deleteMe() {
        // show loading bar
        showLoading(true)

        if(adapter != null) {
            // Notify the delete User obj in the server to save the surveys
            val url =
                getString(R.string.base_server_url) +
                        getString(R.string.user_endpoint) +
                        UserSingleton.getInstance().userId

            val userObject = JsonObject()

            val optionsList = JsonArray()
            // An empty set is the fallback, so "leaving_options" is always sent, as an empty array
            // if nothing was picked.
            for (option in adapter?.options ?: setOf()) {
                optionsList.add(option)
            }
            userObject.add("leaving_options", optionsList)

            // The free-text reason is included only when the field is not empty.
            if (!TextUtils.isEmpty(howToImprove.text.toString())) {
                userObject.addProperty(
                    "other_leaving_reasons",
                    howToImprove.text.toString()
                )
            }

            // The body has the shape {"user": {"leaving_options": [...], "other_leaving_reasons":
            // "..."}}.
            val userWrapper = JsonObject()
            userWrapper.add("user", userObject)

            val request = AsyncRequest(
                Request.Method.PUT, url, userWrapper,
                {
                    // survey saved, the next call deletes the account
                    adapter = null
                    // Re-entering with adapter now null sends the DELETE; the loading view stays
                    // up between the two requests.
                    deleteMe()
                },
                { error ->
                    showLoading(false)
                    // If the survey PUT fails the account is not deleted, and adapter stays set,
                    // so a retry sends the survey again.
                    showErrorMessage(error, null)
                }
            )

            RequestSingleton.getInstance(this).addToRequestQueue(request)
        } else {
            // Call the delete endpoint
            val url = getString(R.string.base_server_url) +
                    getString(R.string.user_delete_endpoint)
            // Unlike the survey PUT, this URL carries no user id.
            val request = AsyncRequest(Request.Method.DELETE, url, null,
                {
                    showLoading(false)
                    Toast.makeText(this, R.string.farewell_message, Toast.LENGTH_LONG).show()
                    // Logout happens only after the server confirms the deletion; on error the
                    // user stays signed in and sees the message.
                    UserSingleton.getInstance().logout()
                }, { error ->
                    showLoading(false)
                    val errorMessage = ErrorMessageUtils.getErrorMessage(error)
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                })
            RequestSingleton.getInstance(this).addToRequestQueue(request)
        }
    }
}
