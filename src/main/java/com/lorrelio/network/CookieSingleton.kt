/*
 * Process-wide holder of the last session cookie: setCookie overwrites it, and cookie reads it,
 * giving null until the first set. The holder object is created lazily on first access.
 */
package com.lorrelio.network

class CookieSingleton {
    private var mCookie: String? = null

    companion object {
        private var mInstance: CookieSingleton? = null
        @get:Synchronized
        private val instance: CookieSingleton
            private get() {
                if (mInstance == null) {
                    mInstance = CookieSingleton()
                }
                return mInstance!!
            }

        fun setCookie(cookie: String) {
            instance.mCookie = cookie
        }

        val cookie: String?
            get() = instance.mCookie
    }
}
