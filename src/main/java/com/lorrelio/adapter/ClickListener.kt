package com.lorrelio.adapter

/**
 * Callbacks for a list whose options are toggled on and off, and are identified by their string
 * value.
 */
interface ClickListener {
    /**
     * @param option is a selected item in the list
     */
    fun selected(option: String)

    /**
     * @param option is an unselected item in the list
     */
    fun unselected(option: String)
}
