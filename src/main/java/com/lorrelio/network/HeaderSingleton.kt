/*
 * Fills one map with JSON content headers, the app version and any stored cookie; a version suffix
 * from a hyphen on is dropped, so 1.2-beta gives 1.2.
 */
package com.lorrelio.network

class HeaderSingleton
{
    private val headers = HashMap<String, String>()

    fun getHeaders(): HashMap<String, String> {
        headers["Content-Type"] = "application/json"
        headers["Accept"] = "application/json"
        headers["Melon-App-Version"] = "Android/${"3.66.2".replaceAfter("-", "").replace("-","")}"
        CookieSingleton.cookie?.let {
            headers["COOKIE"] = it
        }
        return headers
    }

}
