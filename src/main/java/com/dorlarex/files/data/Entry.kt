package com.dorlarex.files.data

/** One item a provider can list. Pure data — no I/O. */
data class Entry(
    val ref: Ref,
    val name: String,
    val isDir: Boolean,
    val size: Long,
    val modified: Long,
    val mime: String,
    /** Child count for folders, -1 when not computed. */
    val items: Int = -1,
    val isLink: Boolean = false,
    val flags: Int = 0,
) {
    /**
     * Folders never go through Mime, so a folder named like a file still counts as FOLDER.
     */
    val kind: Kind get() = if (isDir) Kind.FOLDER else Mime.kind(name, mime)
    val hidden: Boolean get() = name.startsWith(".")
}
