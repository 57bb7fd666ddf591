package com.lorrelio.utils

import com.google.android.material.floatingactionbutton.FloatingActionButton

interface FragmentLifeCycle {
    /**
     * @return whether or not this function had an effect
     */
    fun onBackPressed(): Boolean = false

    fun onFabClicked() {}
    /**
     * By default the FAB is hidden; fragments that use it override this.
     */
    fun styleFab(fab: FloatingActionButton?) {
        fab?.hide()
    }
}
