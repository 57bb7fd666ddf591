/*
 * Runs each task at background priority, which is set inside run so it applies to the new thread;
 * a non-empty name becomes "name-id".
 */
package com.lorrelio.imagefetcher

import android.os.Process

class BackgroundThread(r: Runnable, name: String) : Thread(r) {
    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        super.run()
    }

    private fun initName(name: String) {
        if (name.isNotEmpty()) {
            this.name = "$name-$id"
        }
    }

    init {
        initName(name)
    }
}
