/*
 * Shows a screen asking the signed-in user to accept the terms again. It greets them by first name
 * when one is known. It turns three phrases of the explanation text into tappable links that open
 * the terms, privacy policy and community guidelines screens. Accepting clears the task, starts
 * the main screen with this screen's extras, then sends the acceptance and stores the user the
 * server returns. Declining asks for confirmation before logging out.
 */
package com.lorrelio.activity.profile

import android.content.Context
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.devspark.robototextview.widget.RobotoTextView
import com.lorrelio.R
import com.lorrelio.activity.CommunityGuidelinesActivity
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.activity.PrivacyPolicyActivity
import com.lorrelio.extensions.slideOpen
import com.lorrelio.network.Api
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.Styling
import com.lorrelio.utils.UserSingleton

class TermsConditionsReacceptActivity : LorreLioActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms_conditions_reaccept)

        val user = UserSingleton.instance.user
        // When the user or their first name is null, only the welcome string is shown; otherwise
        // it is followed by a comma, a space and the first name.
        findViewById<RobotoTextView>(R.id.welcome).text = if (user?.firstName != null) "${getString(R.string.terms_and_conditions_reaccept_welcome)}, ${user.firstName}"
                       else getString(R.string.terms_and_conditions_reaccept_welcome)

        // Each link phrase is found by plain substring search in the localized sentence, so only
        // its first occurrence is linked. A phrase that does not appear verbatim gives -1 and is
        // left as plain text.
        val htmlLinks = SpannableString(getString(R.string.terms_and_conditions_reaccept))
        val termsConditionsString = getString(R.string.terms_and_conditions)
        val termsConditionsStartIndex = htmlLinks.indexOf(termsConditionsString)
        if (termsConditionsStartIndex != -1) {
            val termsClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@TermsConditionsReacceptActivity, TermsConditionsActivity::class.java)
                    startActivity(intent)
                    slideOpen()
                }

                // The super call applies the default link colour and underline; only the underline
                // is then removed.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            // The span covers exactly the phrase: a phrase found at index 20 with length 18 spans
            // [20, 38).
            htmlLinks.setSpan(termsClickableSpan, termsConditionsStartIndex, termsConditionsStartIndex + termsConditionsString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val privacyPolicyString = getString(R.string.privacy_policy)
        val privacyPolicyStartIndex = htmlLinks.toString().indexOf(privacyPolicyString)
        if (privacyPolicyStartIndex != -1) {
            val privacyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@TermsConditionsReacceptActivity, PrivacyPolicyActivity::class.java)
                    startActivity(intent)
                    slideOpen()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            htmlLinks.setSpan(privacyClickableSpan, privacyPolicyStartIndex, privacyPolicyStartIndex + privacyPolicyString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val communityGuidelinesString = getString(R.string.community_guidelines)
        val communityGuidelinesStartIndex = htmlLinks.indexOf(communityGuidelinesString)
        if (communityGuidelinesStartIndex != -1) {
            val communityGuidelinesClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@TermsConditionsReacceptActivity, CommunityGuidelinesActivity::class.java)
                    startActivity(intent)
                    slideOpen()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            htmlLinks.setSpan(communityGuidelinesClickableSpan, communityGuidelinesStartIndex, communityGuidelinesStartIndex + communityGuidelinesString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        findViewById<TextView>(R.id.reaccept).text = htmlLinks
        // The clickable spans' onClick only fires when the TextView has a LinkMovementMethod;
        // without it, taps on the phrases do nothing.
        findViewById<TextView>(R.id.reaccept).movementMethod = LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.acceptButton).setOnClickListener {
            val context: Context = this
            val intent = IntentUtils.getIntent(context, R.string.main_path)
            // This copies the extras of the intent that launched this screen onto the main-screen
            // intent, so they reach the main screen.
            intent.putExtras(getIntent())
            // These flags clear the existing task, so pressing back from the main screen cannot
            // return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()

            // The request is sent after finish(), using the finishing activity as context. Its
            // success callback replaces the cached user, and null is passed as the other callback.
            Api.requestAcceptTerms(context, { user -> UserSingleton.instance.user = user }, null)
        }

        findViewById<Button>(R.id.dontAcceptButton).setOnClickListener {
            val context: Context = this
            val dialog = AlertDialog.Builder(context).create()
            dialog.setTitle(getString(R.string.terms_and_conditions_reaccept_title))
            dialog.setMessage(getString(R.string.terms_and_conditions_reaccept_confirm))
            // Only this confirming button logs out; the negative button just closes the dialog and
            // leaves the user on this screen.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.terms_and_conditions_reaccept_positive)) { _, _ ->
                dialog.dismiss()
                UserSingleton.instance.logout()
            }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.terms_and_conditions_reaccept_negative)) { _, _ ->
                dialog.dismiss()
            }
            dialog.show()
            Styling.alertDialogPreferNegative(context, dialog)
        }
    }
}
