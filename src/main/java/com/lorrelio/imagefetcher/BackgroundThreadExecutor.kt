/*
 * Runs a fixed pool of nThreads background threads fed by an unbounded queue, so extra tasks wait
 * rather than being rejected. Every thread is named from the given name.
 */
package com.lorrelio.imagefetcher

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BackgroundThreadExecutor(
    nThreads: Int,
    name: String
) : ThreadPoolExecutor(
    nThreads, nThreads,
    0L, TimeUnit.MILLISECONDS,
    LinkedBlockingQueue(),
    BackgroundThreadFactory(
        name
    )
) {
    private class BackgroundThreadFactory(private val name: String) : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            return BackgroundThread(r, name)
        }

    }

}
