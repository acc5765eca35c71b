/*
 * One submitted work as the Jobs page shows it. Written by the job thread, read from any thread.
 */
package com.dorlarex.files.engine

import com.dorlarex.files.core.CancelToken

class Live(val title: String, val journalId: Long?) {
    /** Progress while running, then the closing text or what failed. */
    @Volatile var line: String = "Waiting"
        internal set
    @Volatile var finished: Boolean = false
        internal set
    @Volatile var failed: Boolean = false
        internal set

    internal val cancel = CancelToken()
}
