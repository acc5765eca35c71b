package com.dorlarex.files.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * The files layer's own trust boundary. Every operation re-proves a path is
 * inside one of the granted roots after normalisation AND after symlink
 * resolution. Roots are kept as normalized absolute paths.
 */
class PathPolicy(
    roots: List<Path>,
    private val denied: List<String> = DEFAULT_DENIED,
) {
    /**
     * Roots are normalised once here, so every later prefix test compares normalised absolute
     * paths on both sides.
     */
    val roots: List<Path> = roots.map { it.toAbsolutePath().normalize() }

    private fun real(p: Path): Path? = try {
        // Follows every symlink, and fails with IOException when the path does not exist; that
        // failure becomes null.
        p.toRealPath()
    } catch (e: IOException) {
        null
    }

    /** The deepest granted storage volume that contains [p], or null. */
    fun rootOf(p: Path): Path? {
        val normalized = p.toAbsolutePath().normalize()
        // Path.startsWith matches whole name components, so "/sdcard2" is not inside "/sdcard".
        return roots.filter { normalized.startsWith(it) }
            .maxByOrNull { it.nameCount }
    }

    /** Whether [a] and [b] sit on the same granted storage volume. */
    fun sameVolume(a: Path, b: Path): Boolean {
        val ra = rootOf(a) ?: return false
        val rb = rootOf(b) ?: return false
        return ra == rb
    }

    /**
     * A storage-relative display string for a path (e.g. "Books/Moana").
     */
    @Throws(PolicyException::class)
    fun relative(p: Path): String {
        val normalized = p.toAbsolutePath().normalize()
        val root = rootOf(normalized) ?: throw PolicyException("Outside storage")
        return root.relativize(normalized).toString()
    }

    /**
     * Resolve [p] against the policy. Throws PolicyException if it escapes a
     * granted root, touches a denied path, or is a granted root when
     * [allowRoot] is false. Returns the normalized (unresolved) path to use for
     * traversal — resolution here is for the *security decision* only.
     */
    fun check(
        p: Path,
        allowRoot: Boolean = false,
        allowTrash: Boolean = false,
    ): Path {
        val normalized = p.toAbsolutePath().normalize()
        // Containment is decided lexically (before touching the disk) so the
        // common "outside storage" case is a cheap prefix test.
        val root = rootOf(normalized) ?: throw PolicyException("Outside storage")
        // A granted root returns here without the denied, recycle-bin or realpath checks.
        if (normalized == root) {
            if (!allowRoot) throw PolicyException("Not allowed here")
            return normalized
        }
        val rel = root.relativize(normalized)
        // Denied prefixes on the lexical, storage-relative path, so Android/data
        // is caught before any I/O.
        val relStr = rel.toString().lowercase()
        for (d in denied) {
            val dl = d.lowercase()
            // The "/" after the prefix keeps "Android/database" from matching "Android/data".
            // Comparison ignores case, so "android/DATA" is refused too.
            if (relStr == dl || relStr.startsWith("$dl/")) {
                throw PolicyException("Not allowed here")
            }
        }
        // The recycle bin is reachable only when [allowTrash] is set; checked
        // before the realpath walk so this failure is cheap.
        if (!allowTrash && rel.getName(0).toString() == LocalTrash.DIR) {
            throw PolicyException("Not allowed here")
        }
        // The parent folder must realpath-resolve to inside the root, so a
        // symlinked parent whose target is outside is rejected.
        val rRoot = real(root) ?: throw PolicyException("Storage not available")
        // Only the parent is resolved, so the last name may be missing (a new file) or be a
        // symlink. The parent is never null here, because the path is strictly below a root.
        val rParent = real(normalized.parent) ?: throw PolicyException("Folder not found")
        if (!rParent.startsWith(rRoot)) throw PolicyException("Link leaves storage")
        return normalized
    }

    /** A path that names a folder. The folder itself is resolved and must stay
     *  inside its storage; the recycle bin is refused unless [allowTrash]. */
    fun checkFolder(dir: Path, allowTrash: Boolean = false): Path {
        val normalized = check(dir, allowRoot = true, allowTrash = allowTrash)
        // check already found a root for this path, so rootOf cannot return null.
        val root = rootOf(normalized)!!
        val rRoot = real(root) ?: throw PolicyException("Storage not available")
        val resolved = real(normalized) ?: throw PolicyException("Folder not found")
        // Unlike check, this resolves the folder itself, so a folder link whose target is outside
        // the storage is refused.
        if (!resolved.startsWith(rRoot)) throw PolicyException("Link leaves storage")
        // A named folder must be a real folder, never a file — this is what
        // catches a symlink that points at an ordinary file, which `check`
        // accepts (it only requires containment). Checked after containment so a
        // link can't be used to probe files outside the storage.
        if (!Files.isDirectory(resolved))
            throw PolicyException("Not a folder")
        return normalized
    }

    /** A path that names an existing node. Like [checkFolder] it refuses the
     *  recycle bin and proves containment, but works on folders and files and
     *  does NOT follow the final component, so a symlink counts as a node. */
    fun checkItem(p: Path): Path {
        val normalized = check(p)
        // NOFOLLOW_LINKS makes a symlink whose target is missing still count as existing.
        if (!Files.exists(normalized, LinkOption.NOFOLLOW_LINKS))
            throw PolicyException("Not found")
        return normalized
    }

    /** Refuse sources whose path equals or contains the destination, both
     *  lexically and, for non-symlink sources, after resolving real paths. */
    @Throws(PolicyException::class)
    fun checkNotInto(source: Path, destDir: Path) {
        val s = source.toAbsolutePath().normalize()
        val d = destDir.toAbsolutePath().normalize()
        if (d == s || d.startsWith(s))
            throw PolicyException("Can't put a folder into itself")
        // Resolve through symlinks: a prefix test on already-canonical real
        // paths is reliable where raw-path prefixes are not.
        if (Files.isSymbolicLink(s)) return
        // If either side does not resolve, only the lexical test above applies.
        val rs = real(s) ?: return
        val rd = real(d) ?: return
        if (rd == rs || rd.startsWith(rs))
            throw PolicyException("Can't put a folder into itself")
    }

    companion object {
        val DEFAULT_DENIED = listOf("Android/data", "Android/obb")

        // Characters refused in a name.
        private const val BAD = "/\\:*?\"<>|"

        fun nameProblem(name: String): String? {
            if (name.isBlank()) return "Name is empty"
            if (name == "." || name == "..") return "Name not allowed"
            // Codes below 0x20 are control characters, for example a tab or a newline.
            if (name.any { it in BAD || it.code < 0x20 }) return "Name can't have / \\ : * ? \" < > |"
            if (name != name.trim()) return "Name can't start or end with a space"
            // The limit is on UTF-8 bytes, not characters: 128 two-byte characters make 256 bytes
            // and are refused.
            if (name.toByteArray(Charsets.UTF_8).size > 255) return "Name too long"
            if (name.startsWith(LocalTrash.DIR)) return "Name not allowed"
            if (name.contains(LocalFileOps.PART_MARK)) return "Name not allowed"
            return null
        }
    }
}
