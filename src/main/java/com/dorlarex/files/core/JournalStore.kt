package com.dorlarex.files.core

/**
 * Durable home of jobs and their steps.
 */
interface JournalStore {
    fun jobs(): List<JobRecord>

    /**
     * Null when no such job exists; Journal.job turns that into an error.
     */
    fun job(id: Long): JobRecord?

    /** Insert a job and all of its steps as one unit; returns the job id. */
    fun insertJob(
        job: JobRecord,
        steps: List<StepRecord>,
    ): Long

    /** Persist a job's current state. */
    fun putJob(job: JobRecord)

    fun steps(jobId: Long): List<StepRecord>

    /**
     * Journal calls this only after JournalState allows the stage move.
     */
    fun putStep(step: StepRecord)

    /** Remove a job and everything it owns. */
    fun deleteJob(id: Long)
}
