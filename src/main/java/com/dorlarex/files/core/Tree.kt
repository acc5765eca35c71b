/*
 * Deletes a path tree or sums its file sizes, classifying entries with Stat and never descending
 * through symbolic links.
 */
package com.dorlarex.files.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

internal object Tree {
    @Throws(CancelledException::class)
    fun delete(
        p: Path,
        cancel: CancelToken? = null,
    ) {
        val stat = Stat.of(p) ?: return
        // A link to a directory is removed as the link itself, and its target is left alone.
        if (stat.isDir && !stat.isLink) {
            Files.newDirectoryStream(p).use { stream ->
                for (child in stream) {
                    if (cancel?.cancelled == true) throw CancelledException()
                    delete(child, cancel)
                }
            }
        }
        Files.deleteIfExists(p)
    }

    fun size(
        p: Path,
        cap: Int = 200_000,
    ): Long {
        var count = 0
        var total = 0L

        fun walk(x: Path) {
            // Every visited entry counts toward cap. With cap 200000 the walk stops after 200001
            // entries, so total may undercount.
            if (count++ > cap) return
            val stat = Stat.of(x) ?: return
            if (stat.isLink) return
            if (stat.isFile) {
                total += stat.size
                return
            }
            if (stat.isDir) {
                try {
                    Files.newDirectoryStream(x).use { stream -> for (child in stream) walk(child) }
                } catch (_: IOException) {
                    Unit
                }
            }
        }
        walk(p)
        return total
    }
}
