/*
 * Keeps jobs and their step lists in maps guarded by the object's monitor. insertJob assigns each
 * job id and stamps it onto the job and all of its steps.
 */
package com.dorlarex.files.core

/** In-memory journal. Job ids start at 1. */
class MemoryJournalStore : JournalStore {
    /**
     * Insertion order is kept, so jobs() returns jobs in creation order.
     */
    private val jobs = linkedMapOf<Long, JobRecord>()
    private val steps = hashMapOf<Long, MutableList<StepRecord>>()
    private var next = 1L

    @Synchronized
    override fun insertJob(job: JobRecord, steps: List<StepRecord>): Long {
        // Any id already on the incoming job is ignored.
        val id = next++
        jobs[id] = job.copy(id = id)
        this.steps[id] = steps.map { it.copy(jobId = id) }.toMutableList()
        return id
    }

    @Synchronized override fun putJob(job: JobRecord) {
        jobs[job.id] = job
    }

    @Synchronized override fun putStep(step: StepRecord) {
        // Throws if the job is unknown or the index is outside the stored list.
        steps.getValue(step.jobId)[step.index] = step
    }

    @Synchronized override fun job(id: Long) = jobs[id]
    @Synchronized override fun steps(jobId: Long) = steps[jobId].orEmpty().toList()
    @Synchronized override fun jobs() = jobs.values.toList()

    @Synchronized override fun deleteJob(id: Long) {
        jobs.remove(id)
        steps.remove(id)
    }
}
