package com.dorlarex.files.core

/**
 * The workflow over jobs and steps: create, advance, and recover.  It
 * writes only states the machine in [JournalState] allows.
 */
class Journal(
    val store: JournalStore,
) {
    /**
     * Declare [steps] for [job] with every step [StepStage.PENDING] and the
     * job [JobState.PLANNED].
     */
    fun create(
        job: JobRecord,
        steps: List<StepRecord>,
    ): Long {
        // Step indexes must run 0, 1, 2... in list order; a list [0, 2] fails at position 1. An
        // empty list passes.
        steps.forEachIndexed { i, step ->
            require(step.index == i) { "steps out of order" }
        }
        // The stored job is always PLANNED and every step PENDING, whatever states the caller
        // passed in.
        return store.insertJob(
            job.copy(state = JobState.PLANNED),
            steps.map { it.copy(stage = StepStage.PENDING) },
        )
    }

    fun job(id: Long): JobRecord =
        store.job(id) ?: error("no job $id")

    fun steps(id: Long): List<StepRecord> = store.steps(id)

    /** Move a job between states the machine allows. */
    fun setJob(
        id: Long,
        to: JobState,
        message: String? = null,
        recovered: Boolean? = null,
    ): JobRecord {
        val current = job(id)
        // Throws IllegalStateException on a disallowed move. A job may stay in the same state only
        // for RUNNING -> RUNNING.
        check(JournalState.canMove(current.state, to)) { "job ${current.state} -> $to" }
        // A null message or recovered keeps the stored value, so this call cannot clear a message.
        val moved =
            current.copy(
                state = to,
                message = message ?: current.message,
                recovered = recovered ?: current.recovered,
            )
        store.putJob(moved)
        return moved
    }

    /** Move a step between stages the machine allows, applying [change] to
     *  every other field in the same persisted write. */
    fun setStep(
        step: StepRecord,
        to: StepStage,
        change: (StepRecord) -> StepRecord = { it },
    ): StepRecord {
        check(JournalState.canMove(step.stage, to)) { "step ${step.index} ${step.kind} ${step.stage} -> $to" }
        // The stage is set after change runs, so change cannot override the stage being moved to.
        val moved = change(step).copy(stage = to)
        store.putStep(moved)
        return moved
    }

    /**
     * Marks every job left RUNNING as INTERRUPTED and recovered.
     */
    fun markInterrupted(): List<JobRecord> =
        store
            .jobs()
            .filter { it.state == JobState.RUNNING }
            .map { setJob(it.id, JobState.INTERRUPTED, message = "Interrupted", recovered = true) }

    /** Open jobs: everything not closed. */
    fun open(): List<JobRecord> = store.jobs().filter { it.state != JobState.CLOSED }
}
