package com.dorlarex.files.core

enum class StepStage {
    PENDING,
    STARTED,
    /** Bytes staged in a temp file (before publish). */
    STAGED,
    /** Temp renamed to its final destination. */
    PUBLISHED,
    DONE,
    /** Nothing to do for this step. */
    SKIPPED,
    /** Recorded failure; see [StepRecord.error]. */
    FAILED,
    REMOVED;

    /**
     * PENDING, STARTED, STAGED and FAILED are not terminal.
     */
    val terminal: Boolean get() = this == PUBLISHED || this == DONE || this == SKIPPED || this == REMOVED
}
