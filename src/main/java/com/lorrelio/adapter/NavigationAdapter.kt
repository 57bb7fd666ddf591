/*
 * Serves a fixed array of fragments as pager pages and takes each page title from its fragment.
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
 */
package com.lorrelio.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lorrelio.fragment.LorreLioFragment

class NavigationAdapter<T: LorreLioFragment>(
    manager: FragmentManager,
    private val fragments: Array<T>
) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): T = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = fragments[position].getTitle()
}
