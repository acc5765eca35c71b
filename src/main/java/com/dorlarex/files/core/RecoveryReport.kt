package com.dorlarex.files.core

/** What the job records prove, computed from the journal and disk reality. */
data class RecoveryReport(
    val job: JobRecord,
    val published: Int,
    val partialFiles: Int,
    val sourcesLeft: Int,
    val canResume: Boolean,
    val canKeep: Boolean,
    val canRemove: Boolean,
)
