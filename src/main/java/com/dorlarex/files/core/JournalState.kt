/*
 * Defines the allowed job and step transitions that Journal.setJob and Journal.setStep check
 * before each write. Each table maps a state to its legal targets, and canMove looks it up with
 * getValue, so a new enum value without an entry makes canMove throw.
 */
package com.dorlarex.files.core

/**
 * The only moves jobs and steps are allowed to make.
 */
object JournalState {
    /**
     * A job may only stay in place where listed; only RUNNING lists itself. CLOSED has no exits,
     * DONE can only close, and PARTIAL, FAILED, CANCELLED and INTERRUPTED can go back to RUNNING.
     */
    private val JOB: Map<JobState, Set<JobState>> =
        mapOf(
            JobState.PLANNED to setOf(JobState.RUNNING, JobState.CANCELLED, JobState.FAILED, JobState.CLOSED),
            JobState.RUNNING to
                setOf(
                    JobState.DONE, JobState.PARTIAL, JobState.FAILED,
                    JobState.CANCELLED, JobState.INTERRUPTED, JobState.RUNNING,
                ),
            JobState.INTERRUPTED to setOf(JobState.RUNNING, JobState.CLOSED),
            JobState.DONE to setOf(JobState.CLOSED),
            JobState.PARTIAL to setOf(JobState.RUNNING, JobState.CLOSED),
            JobState.FAILED to setOf(JobState.RUNNING, JobState.CLOSED),
            JobState.CANCELLED to setOf(JobState.RUNNING, JobState.CLOSED),
            JobState.CLOSED to emptySet(),
        )

    /**
     * canMove allows a step to stay at its current stage, so SKIPPED to SKIPPED passes. STARTED
     * and STAGED can fall back to PENDING, and PUBLISHED and DONE can only become REMOVED.
     */
    private val STEP: Map<StepStage, Set<StepStage>> =
        mapOf(
            StepStage.PENDING to setOf(StepStage.STARTED, StepStage.SKIPPED, StepStage.DONE, StepStage.FAILED),
            StepStage.STARTED to
                setOf(
                    StepStage.STAGED, StepStage.PUBLISHED, StepStage.DONE,
                    StepStage.FAILED, StepStage.PENDING,
                ),
            StepStage.STAGED to setOf(StepStage.PUBLISHED, StepStage.FAILED, StepStage.PENDING),
            StepStage.PUBLISHED to setOf(StepStage.REMOVED),
            StepStage.DONE to setOf(StepStage.REMOVED),
            StepStage.FAILED to setOf(StepStage.PENDING, StepStage.SKIPPED),
            StepStage.SKIPPED to emptySet(),
            StepStage.REMOVED to emptySet(),
        )

    /** Whether a job may move [from] -> [to]. */
    fun canMove(
        from: JobState,
        to: JobState,
    ): Boolean = to in JOB.getValue(from)

    /** Whether a step may move [from] -> [to]. */
    fun canMove(
        from: StepStage,
        to: StepStage,
    ): Boolean = from == to || to in STEP.getValue(from)
}
