/*
 * Lazily builds one instance of T from the application context, using double-checked locking on a
 * volatile field.
 */
package com.lorrelio.utils

import android.content.Context
import com.lorrelio.LorreLioApplication

open class SingletonHolder<T> (private var creator: ((Context) -> T)?) {
    @Volatile private var instance: T? = null

    fun getInstance(): T {
        return instance ?: synchronized(this) {
            instance ?: run {
                val created = creator!!(LorreLioApplication.context)
                instance = created
                // Releases the factory once used; later calls return the stored instance and never
                // reach it.
                creator = null
                created
            }
        }
    }
}
