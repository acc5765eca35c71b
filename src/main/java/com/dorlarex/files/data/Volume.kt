/*
 * One mounted storage volume.
 */
package com.dorlarex.files.data

import java.io.File

/** [id] is the volume's path segment in FileShareProvider's URIs. */
data class Volume(
    val id: String,
    val root: File,
    val label: String,
    val primary: Boolean,
) {
    /** Total and free bytes. */
    fun space(): Pair<Long, Long> = root.totalSpace to root.usableSpace
}
