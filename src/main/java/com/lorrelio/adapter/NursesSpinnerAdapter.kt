/*
 * Supplies the rows of a spinner of users, each showing a name and an avatar. The closed spinner
 * inflates the layout given to the constructor. The open list inflates whatever layout was last
 * passed to setDropDownViewResource, so that call must come before the list opens. A user with a
 * null id stands for a "choose nurse" prompt: it shows in the closed view and is collapsed out of
 * the open list. convertView is never reused, so every call inflates a fresh view.
 */
package com.lorrelio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrelio.R
import com.lorrelio.extensions.makeGone
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.model.User

class NursesSpinnerAdapter(context: Context,
                           private val selectedItemResourceId: Int,
                           nurses: List<User>)
    : ArrayAdapter<User>(context, selectedItemResourceId, nurses) {

    /**
     * Zero until setDropDownViewResource runs, and getDropDownView inflates with this id, so there
     * is no valid drop-down layout before then.
     */
    private var dropDownResourceId: Int = 0

    /**
     * The id is kept here as well because getCustomView needs it to inflate the open-list rows.
     */
    override fun setDropDownViewResource(dropDownResourceId: Int) {
        super.setDropDownViewResource(dropDownResourceId)
        this.dropDownResourceId = dropDownResourceId
    }

    private fun getCustomView(position: Int, parent: ViewGroup, resourceId: Int): View {
        val nurse = getItem(position)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(resourceId, parent, false)
        val nameTV = view.findViewById<TextView>(R.id.nurses_spinner_name)
        // A null item and an item with a null id both get the prompt text.
        if (nurse?.id == null) {
            nameTV.setText(R.string.choose_nurse)
        } else {
            nameTV.text = nurse.name
        }
        val avatarIV = view.findViewById<ImageView>(R.id.nurses_spinner_avatar)
        // For a null item this passes a null URL to the fetcher.
        AvatarImageFetcher.attachImage(context, nurse?.profileImageUrl, avatarIV)

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = getCustomView(position, parent, dropDownResourceId)
        val nurse = getItem(position)

        // The "choose nurse" placeholder is hidden in the drop-down list
        if (nurse?.id == null) {
            // The root and both children are gone, so the row takes no space in the open list.
            view.makeGone()
            val avatar = view.findViewById<View>(R.id.nurses_spinner_avatar)
            avatar.makeGone()
            val name = view.findViewById<View>(R.id.nurses_spinner_name)
            name.makeGone()
        }
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, parent, selectedItemResourceId)
    }
}
