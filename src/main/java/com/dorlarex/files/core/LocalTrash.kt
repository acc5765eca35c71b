/*
 * Moves items on one volume into a hidden trash folder under the volume root, storing each item in
 * files/ under a generated id and describing it in a matching info/ manifest. put writes the
 * manifest first and then moves the item, and it removes the manifest if the move fails while the
 * item is still in place. entry and list read items back, and they fall back to an entry built
 * from file stats when the manifest is missing or unreadable. restore moves an item back to its
 * recorded place under a free name, deleteForever removes it, and reconcile clears manifests left
 * without an item. Fault hooks run before and after each stage.
 */
package com.dorlarex.files.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom

/**
 * clock supplies both the id prefix and each entry's time, and fault is called around every stage
 * of put, restore and deleteForever.
 */
class LocalTrash(
    val volumeRoot: Path,
    private val fault: FaultHook = FaultHook.NONE,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * A restore target whose first path component equals this name is redirected to the volume
         * root (see restore).
         */
        const val DIR = ".dorlarex-trash"
        private val RANDOM = SecureRandom()
    }

    val dir: Path = volumeRoot.resolve(DIR)
    val files: Path = dir.resolve("files")
    val info: Path = dir.resolve("info")

    // A failure to create .nomedia is ignored, including the race where another caller creates it
    // between the exists check and createFile.
    private fun ensure() {
        Files.createDirectories(files)
        Files.createDirectories(info)
        val nomedia = dir.resolve(".nomedia")
        if (!Files.exists(nomedia)) {
            try { Files.createFile(nomedia) } catch (_: IOException) {}
        }
    }

    // With clock returning 42, the id starts with "42-", followed by the hex form of four random
    // bytes.
    fun newId(): String {
        val bytes = ByteArray(4)
        RANDOM.nextBytes(bytes)
        return "${clock()}-${Hash.hex(bytes)}"
    }

    private fun infoFile(id: String) = info.resolve("$id.info")

    /** Moves the item into Trash. Removes the link itself, never what it points to. */
    fun put(p: Path, operation: String, id: String = newId()): TrashEntry {
        // Normalizing before the check resolves ".." lexically, so "/vol/../etc" becomes "/etc"
        // and is rejected.
        val path = p.toAbsolutePath().normalize()
        require(path.startsWith(volumeRoot) && path != volumeRoot) { "not on this volume" }
        val stat = Stat.of(path) ?: throw FilesException("Not found")
        ensure()
        // A link to a directory is stored with its own size and isDir false, so only a real
        // directory is sized by walking its tree.
        val entry = TrashEntry(
            id = id,
            originalPath = volumeRoot.relativize(path).toString(),
            name = path.fileName.toString(),
            size = if (stat.isDir && !stat.isLink) Tree.size(path) else stat.size,
            time = clock(),
            operation = operation,
            isDir = stat.isDir && !stat.isLink,
        )
        // Writing the manifest before the move means a crash in between leaves a manifest without
        // an item, which reconcile deletes.
        fault.at(Point.BEFORE, Stage.TRASH_INFO, path)
        writeInfo(entry)
        fault.at(Point.AFTER, Stage.TRASH_INFO, path)
        try {
            fault.at(Point.BEFORE, Stage.TRASH_MOVE, path)
            Files.move(path, files.resolve(id), LinkOption.NOFOLLOW_LINKS)
            fault.at(Point.AFTER, Stage.TRASH_MOVE, path)
        } catch (e: IOException) {
            // Still in place: the info file describes nothing in Trash.
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(infoFile(id))
            }
            throw e
        }
        return entry
    }

    private fun writeInfo(e: TrashEntry) {
        // The temp file plus ATOMIC_MOVE keeps readers from seeing a half-written manifest, and a
        // leftover .info.tmp is cleared by reconcile.
        val tmp = info.resolve("${e.id}.info.tmp")
        Files.write(tmp, TrashManifest.format(e).toByteArray())
        Files.move(tmp, infoFile(e.id), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING)
    }

    // Links are not followed, so a trashed link whose target is missing still counts as present.
    fun has(id: String): Boolean = Files.exists(files.resolve(id), LinkOption.NOFOLLOW_LINKS)

    // Returns null only when nothing exists in files/ under id. Without a usable manifest, the
    // entry has no original path, uses the id as its name and takes its time from the item's
    // modification time.
    fun entry(id: String): TrashEntry? {
        val item = files.resolve(id)
        val stat = Stat.of(item) ?: return null
        val meta = infoFile(id)
        val parsed = if (Files.exists(meta)) {
            try {
                TrashManifest.parse(id, String(Files.readAllBytes(meta)))
            } catch (_: IOException) {
                null
            }
        } else null
        return parsed ?: TrashEntry(
            id = id,
            originalPath = null,
            name = id,
            size = if (stat.isDir) Tree.size(item) else stat.size,
            time = stat.modified,
            operation = "",
            isDir = stat.isDir && !stat.isLink,
        )
    }

    // Entries that vanish between listing and stat are skipped, and the result is ordered newest
    // first by time.
    fun list(): List<TrashEntry> {
        if (!Files.isDirectory(files)) return emptyList()
        val out = mutableListOf<TrashEntry>()
        Files.newDirectoryStream(files).use { s -> for (p in s) entry(p.fileName.toString())?.let(out::add) }
        return out.sortedByDescending { it.time }
    }

    fun totalSize(): Long = list().sumOf { it.size }

    /** Returns the path actually restored to. */
    fun restore(id: String): Path {
        val item = entry(id) ?: throw FilesException("Not in Trash")
        var target = item.originalPath?.let { volumeRoot.resolve(it).normalize() }
            ?: volumeRoot.resolve(item.name)
        // A stored path that escapes the root, equals it, or points into the trash folder restores
        // as root/name instead; "../x" and ".dorlarex-trash/files/abc" both take this branch.
        if (!target.startsWith(volumeRoot) || target == volumeRoot ||
            volumeRoot.relativize(target).getName(0).toString() == DIR
        ) {
            target = volumeRoot.resolve(item.name)
        }
        val parent = target.parent
        Files.createDirectories(parent)
        // Real paths are compared, so a parent reached through a link that resolves outside the
        // real root is refused.
        val realRoot = volumeRoot.toRealPath()
        if (!parent.toRealPath().startsWith(realRoot)) throw PolicyException("Link leaves storage")
        // The lambda reports a candidate name as taken if anything exists there, and a dangling
        // link counts as taken.
        val final = parent.resolve(ConflictPolicy.keepBothName(target.fileName.toString(), item.isDir) {
            Files.exists(parent.resolve(it), LinkOption.NOFOLLOW_LINKS)
        })
        fault.at(Point.BEFORE, Stage.RESTORE, final)
        Files.move(files.resolve(id), final, LinkOption.NOFOLLOW_LINKS)
        fault.at(Point.AFTER, Stage.RESTORE, final)
        // The manifest is removed only after the move succeeds; if the move throws, both the item
        // and its manifest stay in trash.
        Files.deleteIfExists(infoFile(id))
        return final
    }

    /** Removes the item for good. Cooperative cancel. */
    fun deleteForever(id: String, cancel: CancelToken? = null) {
        val item = files.resolve(id)
        fault.at(Point.BEFORE, Stage.DELETE_FOREVER, item)
        Tree.delete(item, cancel)
        fault.at(Point.AFTER, Stage.DELETE_FOREVER, item)
        // If Tree.delete throws, the manifest stays, so whatever remains still lists with its
        // details.
        Files.deleteIfExists(infoFile(id))
    }

    /** Removes info files without a matching item, and orphan temporary files. */
    fun reconcile() {
        if (!Files.isDirectory(info)) return
        Files.newDirectoryStream(info).use { s ->
            for (p in s) {
                val name = p.fileName.toString()
                when {
                    name.endsWith(".info.tmp") -> Files.deleteIfExists(p)
                    // The manifest "abc.info" is kept only while files/abc exists. Names matching
                    // neither suffix are left alone.
                    name.endsWith(".info") && !has(name.removeSuffix(".info")) ->
                        Files.deleteIfExists(p)
                    else -> {}
                }
            }
        }
    }
}
