package com.dorlarex.files.core

/**
 * One item currently in the trash.
 *
 * @property id handle of the trashed item.
 * @property originalPath where it lived before deletion (null if unknown).
 * @property time deletion time, epoch millis.
 * @property operation label of the operation that trashed the item.
 */
data class TrashEntry(
    val id: String,
    val originalPath: String?,
    val name: String,
    val size: Long,
    val time: Long,
    val operation: String,
    val isDir: Boolean,
)
