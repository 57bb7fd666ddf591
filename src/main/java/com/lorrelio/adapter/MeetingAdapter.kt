/*
 * Shows meetings as rows, each with the other person in the meeting, the date and whether the
 * meeting is confirmed. onBindViewHolder passes one Meeting to Holder.bindMeeting. bindMeeting
 * reads the signed-in user from UserSingleton to decide whose avatar and name to show. Tapping a
 * row starts the meeting screen through the Activity given at construction, with the Meeting as an
 * extra. setMeetingList stores a sorted copy, and later binds read from that copy.
 */
package com.lorrelio.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.extensions.dateAndTimeAsChattyString
import com.lorrelio.extensions.makeGone
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.Meeting
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.UserUtils

class MeetingAdapter(
    val activity: Activity?,
    private var meetingList: List<Meeting>?
) : RecyclerView.Adapter<MeetingAdapter.Holder>() {

    class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val label: TextView = itemView.findViewById(R.id.label)
        private val date: TextView = itemView.findViewById(R.id.meeting_date)
        private val status: TextView = itemView.findViewById(R.id.meeting_status)
        private val divider: View = itemView.findViewById(R.id.meeting_divider)

        fun bindMeeting(
            activity: Activity?,
            meeting: Meeting,
            isLast: Boolean
        ) {
            val context: Context = itemView.context

            // The listener is replaced on every bind, so it always carries this row's current
            // meeting. When activity is null, the tap does nothing.
            itemView.setOnClickListener {
                val intent: Intent = IntentUtils.getIntent(context, R.string.meeting_path)
                // Meeting goes in as a Serializable, through RailsObject.
                intent.putExtra("meeting", meeting)
                activity?.startActivity(intent)
            }

            val currentUser = UserSingleton.instance.user
            // With no signed-in user the left side is null, so isRequester is true only if
            // requestingUserId is also null.
            val isRequester = currentUser?.id == meeting.requestingUserId
            val isConfirmed = meeting.isConfirmed
            // The requester sees the nurse and everyone else sees the requester. Either may be
            // null, which takes the empty branch below.
            val otherUser = if(isRequester) meeting.nurse else meeting.requester

            otherUser?.let { user ->
                AvatarImageFetcher.attachImage(context, user.newsfeedImageUrl, avatar)
                UserUtils.setUserLabel(label, user)

                name.text = user.name
            } ?: run {
                // A recycled row must not keep the previous meeting's person.
                AvatarImageFetcher.attachImage(context, null, avatar)
                label.makeGone()
                name.text = null
            }
            // Both the text and the colour follow isConfirmed, so a recycled row switches
            // correctly between the two states.
            status.text = context.getString(if(isConfirmed) R.string.confirmed else R.string.waiting_for_confirmation)

            val statusTextColor = if (isConfirmed) {
                ContextCompat.getColor(context, R.color.meeting_confirmed)
            } else ContextCompat.getColor(context, R.color.meeting_waiting)

            status.setTextColor(statusTextColor)


            date.text = meeting.meetingDate?.dateAndTimeAsChattyString()

            // Both directions are set on every bind, so a recycled last row gets its divider back
            // when it moves up the list.
            divider.visibility = if (isLast) View.GONE else View.VISIBLE
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetingAdapter.Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(
            inflater.inflate(R.layout.fragment_calls_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MeetingAdapter.Holder, pos: Int) {
        meetingList?.get(pos)?.let { meeting ->
            if(LorreLioApplication.context.resources.getBoolean(R.bool.hide_last_list_divider)) {
                // The resource flag decides whether the final row hides its divider. For example,
                // with 5 meetings only pos 4 gets isLast = true, and when the flag is false no row
                // does.
                holder.bindMeeting(
                    activity,
                    meeting,
                    isLast = pos == itemCount - 1
                )
            } else {
                holder.bindMeeting(
                    activity,
                    meeting,
                    isLast = false
                )
            }
        }
    }

    override fun getItemCount(): Int = meetingList?.size ?: 0

    fun setMeetingList(meetingList: List<Meeting>) {
        // sorted() orders by Meeting's own Comparable ordering and returns a new list, leaving the
        // caller's list unchanged.
        this.meetingList = meetingList.sorted()
    }
}
