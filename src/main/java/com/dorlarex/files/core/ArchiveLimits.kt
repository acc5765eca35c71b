package com.dorlarex.files.core

/** Limits for expansion: an archive never decides the memory use or the disk usage. */
data class ArchiveLimits(
    val maxEntries: Int = 10_000,
    val maxTotalBytes: Long = 1L shl 30,         // 1 GiB of expansion
    val maxNameBytes: Int = 1024,
    val maxDepth: Int = 64,
    val reserveBytes: Long = 32L shl 20,         // minimum free space that MUST remain
)
