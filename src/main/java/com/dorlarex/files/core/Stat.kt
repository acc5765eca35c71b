package com.dorlarex.files.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * Point-in-time metadata for one filesystem entry, read without following
 * symlinks (lstat).
 */
data class Stat(
    val size: Long,
    val modified: Long,
    val isDir: Boolean,
    val isFile: Boolean,
    val isLink: Boolean,
    /** Filesystem identity (inode); null where unsupported. */
    val key: Any?,
) {
    /**
     * True if both snapshots describe the same entry state: size, mtime and
     * regular-file flag must match, and the file keys are compared only when
     * both sides have one.
     */
    fun same(o: Stat): Boolean {
        // isDir and isLink are not compared; only size, mtime and the regular-file flag decide.
        if (size != o.size || modified != o.modified || isFile != o.isFile) {
            return false
        }
        // A missing key on either side counts as a match, so entries without an inode fall back to
        // size and mtime alone.
        return key == null || o.key == null || key == o.key
    }

    companion object {
        /** lstat — does NOT follow symlinks. Null if the attributes can't be read. */
        fun of(p: Path): Stat? {
            return try {
                // NOFOLLOW_LINKS makes a symlink report its own attributes, not its target's.
                val a = Files.readAttributes(p, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                Stat(
                    size = a.size(),
                    modified = a.lastModifiedTime().toMillis(),
                    isDir = a.isDirectory,
                    isFile = a.isRegularFile,
                    isLink = a.isSymbolicLink,
                    key = a.fileKey(),
                )
            } catch (e: IOException) {
                // A missing or unreadable entry gives null instead of throwing.
                null
            }
        }
    }
}
