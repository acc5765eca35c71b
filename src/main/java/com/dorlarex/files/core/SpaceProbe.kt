package com.dorlarex.files.core

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** Usable free bytes at a path. */
fun interface SpaceProbe {
    fun usable(dir: Path): Long
    companion object {
        /** Walks up to the nearest existing ancestor, then asks the filesystem. */
        val REAL: SpaceProbe = SpaceProbe { dir ->
            var p: Path? = dir
            while (p != null && !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) p = p.parent
            (p ?: return@SpaceProbe 0L).toFile().usableSpace
        }
    }
}
