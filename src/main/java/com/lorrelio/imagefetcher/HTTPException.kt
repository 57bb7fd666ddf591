package com.lorrelio.imagefetcher

/**
 * A request that failed before any HTTP status was read (bad url, no connection, timeout).
 */
class HTTPException(cause: Throwable) : Exception(cause)
