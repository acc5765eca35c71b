package com.dorlarex.files.core

/**
 * One persisted step of a job; new records start in [StepStage.PENDING].
 */
data class StepRecord(
    val jobId: Long = 0,
    val index: Int,
    val kind: StepKind,
    val src: String? = null,
    val dest: String? = null,
    val temp: String? = null,
    /** Source size / mtime captured for the step. */
    val size: Long = 0,
    val srcModified: Long = 0,
    /** Expected content hash; null if none. */
    val hash: String? = null,
    val destModified: Long = 0,
    val stage: StepStage = StepStage.PENDING,
    /** Last error text for FAILED steps. */
    val error: String? = null,
    /** Linked step index; -1 if none. */
    val link: Int = -1,
    val extra: String? = null,
)
