/*
 * Result of TreeCopy.copyIn, where verified means the copy was reread.
 */
package com.dorlarex.files.core

data class TreeCopyResult(
    val doc: String,
    val name: String,
    val hash: String,
    val size: Long,
    val verified: Boolean,
)
