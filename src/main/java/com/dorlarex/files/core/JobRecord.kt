package com.dorlarex.files.core

/** One logical transfer the user started. */
data class JobRecord(
    val id: Long = 0,
    val kind: JobKind,
    val state: JobState = JobState.PLANNED,
    val title: String,
    /** Source uris. */
    val sources: List<String> = emptyList(),
    /** Destination directory uri, if any. */
    val destDir: String? = null,
    val clash: Clash = Clash.KEEP_BOTH,
    val created: Long = System.currentTimeMillis(),
    val message: String? = null,
    val totalBytes: Long = 0,
    /** True once [Journal.markInterrupted] has put this job into INTERRUPTED. */
    val recovered: Boolean = false,
)
