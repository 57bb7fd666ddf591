/*
 * Callback without arguments, signalling that some value has changed.
 */
package com.lorrelio.adapter

interface ValueChangedListener {
    fun changed()
}
