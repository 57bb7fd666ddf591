package com.lorrelio.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds space under the last row, so a button floating over the bottom of the list does not hide
 * it.
 */
class BottomPaddingDecoration(private val bottomPadding: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // The last row holds the items after the last full row, or a full row of spanCount.
        val lastRowSize = (state.itemCount - 1) % spanCount + 1
        if (position != RecyclerView.NO_POSITION && position >= state.itemCount - lastRowSize) {
            outRect.bottom = bottomPadding
        }
    }
}
