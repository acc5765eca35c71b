package com.dorlarex.files.core

/**
 * Where a job stands.  This enum is the declared, persisted state.
 */
enum class JobState {
    /** Created, nothing started. */
    PLANNED,

    RUNNING,

    DONE,

    PARTIAL,

    FAILED,

    CANCELLED,

    /** Left RUNNING by a process that is gone. */
    INTERRUPTED,

    /**
     * Terminal state: CLOSED has no outgoing moves, and Journal.open leaves out only this state.
     */
    CLOSED,
    ;

    /** Whether the job has reached an end state. */
    val finished: Boolean get() = this == DONE || this == PARTIAL ||
        this == FAILED || this == CANCELLED || this == CLOSED
}
