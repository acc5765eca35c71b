/*
 * What a job runs: a journaled local job, or a task whose body does the work itself.
 */
package com.dorlarex.files.engine

import com.dorlarex.files.core.CancelToken

sealed class Work(val title: String) {

    /** How a journaled job is taken up: a plain run, or one of the recovery choices. */
    enum class Mode { RUN, RESUME, KEEP, REMOVE }

    /** The journal's job [journalId], run through LocalFileOps or settled through Recovery. */
    class Journaled(title: String, val journalId: Long, val mode: Mode = Mode.RUN) : Work(title)

    /**
     * Unjournaled work. [body] checks the cancel token at its boundaries, reports progress lines
     * through its second argument and returns the closing text.
     */
    class Task(title: String, val body: (CancelToken, (String) -> Unit) -> String) : Work(title)
}
