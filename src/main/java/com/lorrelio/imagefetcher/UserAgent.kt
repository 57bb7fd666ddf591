package com.lorrelio.imagefetcher

object UserAgent {

    /**
     * The platform's own agent string, as HttpURLConnection would send it.
     */
    @JvmStatic
    fun getDefault(): String = System.getProperty("http.agent") ?: "Android"
}
