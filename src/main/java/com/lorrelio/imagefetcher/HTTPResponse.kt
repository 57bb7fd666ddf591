package com.lorrelio.imagefetcher

import java.io.InputStream

/**
 * Status, headers and body of one request. The body is an open stream, or the bytes already read
 * when the worker was asked for the body.
 */
class HTTPResponse(
    val code: Int,
    private val headers: Map<String?, List<String>>,
    val inputStream: InputStream?
) {

    /**
     * Header names are matched ignoring case; a missing header gives "".
     */
    fun getHeaderString(name: String): String =
        headers.entries.firstOrNull { it.key?.equals(name, ignoreCase = true) == true }?.value?.firstOrNull() ?: ""
}
