/*
 * Shows a notice that the other person might be delayed, with the get-help phrase inside it turned
 * into a tappable link. onCreateView finds the phrase in the message and attaches a ClickableSpan
 * over exactly its characters. It then enables LinkMovementMethod so taps reach the span. A tap
 * starts the main-path intent with the HELP fragment type.
 */
package com.lorrelio.fragment

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.utils.IntentUtils

class ConversationNotificationFragment : LorreLioFragment() {

    private lateinit var chatNotificationMessage: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_conversation_notification, container, false)
        this.chatNotificationMessage = rootView.findViewById(R.id.chat_notification_message)

        val spannable = SpannableString(getString(R.string.person_might_be_delayed_message))
        val getHelp = getString(R.string.get_help_message)
        // The help phrase is expected inside the message; its index and length give the span
        // range, e.g. index 20 and length 8 cover characters 20 to 27.
        val start = spannable.toString().indexOf(getHelp)

        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(textView: View) {
                    val getHelpIntent = IntentUtils.getIntent(LorreLioApplication.context, R.string.main_path)
                    // HELP selects the "I need help" screen
                    getHelpIntent.putExtra("fragment_type", IntentUtils.Type.HELP)
                    this@ConversationNotificationFragment.startActivity(
                        getHelpIntent
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Keeps the link color set by the default drawing but drops the underline.
                    ds.isUnderlineText = false
                }
            },
            start,
            start + getHelp.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        this.chatNotificationMessage.text = spannable
        // Without this movement method the span is drawn but taps never reach it.
        this.chatNotificationMessage.movementMethod = LinkMovementMethod.getInstance()

        return rootView
    }

    companion object {
        fun newInstance(): ConversationNotificationFragment {
            return ConversationNotificationFragment()
        }
    }
}
