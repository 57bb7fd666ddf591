/*
 * Shows a strip of profile themes, possibly including an "add new" tile, with a single selection
 * that a tap toggles. setProfileThemes matches the incoming selection by id. After that, taps move
 * or clear it, redraw only the old and new rows, and then notify clickListener. Row ids are
 * positions, and selected can be read from outside to learn the current choice.
 */
package com.lorrelio.adapter

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorrelio.R
import com.lorrelio.imagefetcher.ImageFetcher
import com.lorrelio.model.ProfileTheme

class ProfileBackgroundAdapter(private val activity: Activity?, profileThemes: List<ProfileTheme>, selectedTheme: ProfileTheme?) :
        RecyclerView.Adapter<ProfileBackgroundAdapter.Holder>() {
    /**
     * Always set by init through setProfileThemes before any bind.
     */
    private var profileThemes: List<ProfileTheme>? = null

    var selected: ProfileTheme? = null
        private set

    /**
     * The selection before the last tap, used only to find which row to redraw.
     */
    private var wasSelected: ProfileTheme? = null

    var clickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemClick()
    }

    init {
        setProfileThemes(profileThemes, selectedTheme)
        // Ids are positions, so they stay stable only while the list is unchanged, and replacing
        // it goes through notifyDataSetChanged.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_profile_theme_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        val profileTheme = profileThemes?.get(pos)
        holder.bindProfilePicture(activity, profileTheme)
    }

    override fun getItemCount(): Int {
        return profileThemes?.size ?: 0
    }

    /**
     * Matches by id, not by equality, so a theme object from another load still counts as
     * selected. Null ids never match, and with duplicates the last one wins. For example,
     * selectedTheme id 7 against list ids [3, 7, 7] selects the item at index 2.
     */
    fun setProfileThemes(profileThemes: List<ProfileTheme>, selectedTheme: ProfileTheme?) {
        this.profileThemes = profileThemes
        selected = null
        selectedTheme?.let { selectedTheme ->
            profileThemes.forEach {
                if (it.id != null && selectedTheme.id != null) {
                    if (it.id == selectedTheme.id) {
                        selected = it
                    }
                }
            }
        }
        wasSelected = null
        notifyDataSetChanged()
    }

    override fun getItemId(pos: Int) = pos.toLong()

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val selectedOutline: ImageView = itemView.findViewById(R.id.selected_outline)
        private val addNew: ImageView = itemView.findViewById(R.id.add_new)

        init {
            setIsRecyclable(true)
        }

        fun bindProfilePicture(activity: Activity?, profileTheme: ProfileTheme?) {
            // The add-new tile clears the image and fetches nothing.
            if (profileTheme?.getAddNew() == true) {
                image.setImageDrawable(null)
            } else {
                // The placeholder bitmap is decoded again on every bind.
                val placeHolder = BitmapFactory.decodeResource(activity?.resources, R.drawable.img_placeholder)
                val imageFetcher = ImageFetcher.getInstance(activity)
                imageFetcher.attachImage(profileTheme?.imageUrl, image, placeHolder)
            }

            addNew.visibility = if (profileTheme?.getAddNew() == true) View.VISIBLE else View.GONE

            // Tapping the selected tile clears the selection, and tapping another moves it there.
            // For example, with A selected, tapping B sets wasSelected to A and selected to B, and
            // both rows are redrawn. These checks use the themes' equals, unlike the id match in
            // setProfileThemes.
            image.setOnClickListener {
                wasSelected = selected
                selected = if (selected == profileTheme) null else profileTheme
                // Refresh both the newly selected and the previously selected items
                for (i in profileThemes?.indices ?: 0..-1) {
                    if (selected == profileThemes?.get(i) ||
                            wasSelected == profileThemes?.get(i))
                        notifyItemChanged(i)
                }
                clickListener?.onItemClick()
            }
            // The outline is recomputed on every bind, which is how notifyItemChanged makes a new
            // selection visible.
            selectionChanged(profileTheme)
        }

        private fun selectionChanged(profileTheme: ProfileTheme?) {
            selectedOutline.visibility =
                    if (profileTheme != null &&
                            selected == profileTheme) View.VISIBLE
                    else View.GONE
        }
    }
}
