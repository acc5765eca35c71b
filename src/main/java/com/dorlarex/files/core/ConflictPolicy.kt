/*
 * Builds collision-free names for "Keep both": split separates stem from suffix, keepBothName
 * strips or continues a trailing "(n)" and probes candidates through the caller's taken check, and
 * fit trims the stem to 255 UTF-8 bytes. canReplace limits replacing to one file over one file.
 */
package com.dorlarex.files.core

/**
 * "Document (2).pdf" style: separate hidden, compound and numbered names.
 */
object ConflictPolicy {

    // compound suffixes, start of the suffix as long as the name is not only these
    private val COMPOUND_SUFFIXES = listOf(".tar.gz", ".tar.bz2", ".tar.xz", ".tar.zst")
    /**
     * Only 1 to 6 digits count, so "x (1234567)" is treated as a plain stem.
     */
    private val NUMBERED = Regex("""^(.*) \((\d{1,6})\)$""")

    /** split a name into stem and suffix for the automatic "(2)" */
    fun split(name: String, isDir: Boolean): Pair<String, String> {
        if (isDir) return name to ""
        val low = name.lowercase()
        // Matched case-insensitively but cut from the original name, so "A.TAR.GZ" gives ("A",
        // ".TAR.GZ"); a bare ".tar.gz" is not compound and splits as (".tar", ".gz").
        COMPOUND_SUFFIXES.firstOrNull { low.endsWith(it) && name.length > it.length }?.let { suffix ->
            return name.dropLast(suffix.length) to name.takeLast(suffix.length)
        }
        val i = name.lastIndexOf('.')
        // dotfile (".vimrc") and dot at the end do not count as suffix: stem, no "(2)" in the stem
        if (i <= 0 || i == name.length - 1) return name to ""
        return name.substring(0, i) to name.substring(i)
    }

    /** first free "(n)" name, for "Keep both". Bounded: 100k must suffice. */
    fun keepBothName(
        name: String,
        isDir: Boolean,
        taken: (String) -> Boolean
    ): String {
        if (!taken(name)) return name
        val (rawStem, suffix) = split(name, isDir)
        val m = NUMBERED.matchEntire(rawStem)
        // continue FROM an existing "(n)" instead of producing "name (2) (2)"
        val stem = m?.groupValues?.get(1) ?: rawStem
        // Example: "Document (2).pdf" yields stem "Document" and start 2, so probing begins at
        // "Document (3).pdf"; a start of 99999 or higher leaves the range empty and throws.
        val start = m?.groupValues?.get(2)?.toIntOrNull() ?: 1
        for (i in start + 1 until 100_000) {
            val candidate = fit(stem, " ($i)$suffix")
            if (!taken(candidate)) return candidate
        }
        throw FilesException("No free name")
    }

    /** keep the name inside the 255 byte limit typical for providers: stem insofar as needed */
    private fun fit(stem: String, suffix: String): String {
        var s = stem
        // If the stem runs out, the suffix is returned alone, whatever its size.
        while ((s + suffix).toByteArray().size > 255 && s.isNotEmpty()) {
            s = s.dropLast(1)
            // never separate surrogate pairs: do not leave broken UTF-16 behind
            if (s.isNotEmpty() && s.last().isHighSurrogate()) s = s.dropLast(1)
        }
        return s + suffix
    }

    /** replacing exists ONLY for a single file over a file, never a folder or a batch. */
    fun canReplace(itemCount: Int, sourceIsDir: Boolean, targetIsDir: Boolean): Boolean =
        itemCount == 1 && !sourceIsDir && !targetIsDir
}
