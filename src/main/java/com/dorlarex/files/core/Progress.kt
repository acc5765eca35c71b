/*
 * Snapshot of job progress: steps, bytes done against total, and an optional current label.
 */
package com.dorlarex.files.core

data class Progress(val step: Int, val steps: Int, val bytesDone: Long, val bytesTotal: Long, val current: String?)
