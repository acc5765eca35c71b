/*
 * Groups a job record with its step records and skipped strings.
 */
package com.dorlarex.files.core

class Plan(
    val job: JobRecord,
    val steps: List<StepRecord>,
    val skipped: List<String>,
) {
    /**
     * Recomputed on every read, counting only COPY_FILE step sizes.
     */
    val bytes: Long get() = steps.filter { it.kind == StepKind.COPY_FILE }.sumOf { it.size }
}
