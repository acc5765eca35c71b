/*
 * Copies a stream into a TreeBackend folder, hashing with SHA-256 as it writes and optionally
 * rereading to verify. On failure it removes the partial document. When the backend can rename,
 * the data goes under a temporary marked name and is renamed to the final name only after success.
 */
package com.dorlarex.files.core

import java.io.InputStream

object TreeCopy {
    fun copyIn(
        source: () -> InputStream,
        backend: TreeBackend,
        parent: String,
        name: String,
        mime: String,
        cancel: CancelToken = CancelToken(),
    ): TreeCopyResult {
        val caps = backend.caps
        if (!caps.write) throw PolicyException("Read only")
        // The final name is fixed before writing, chosen through ConflictPolicy.keepBothName with
        // backend.exists as the lookup.
        val finalName = ConflictPolicy.keepBothName(name, false) { backend.exists(parent, it) }
        val temp = if (caps.rename) "${LocalFileOps.PART_MARK}${System.nanoTime()}" else finalName
        var doc: String? = null
        return try {
            // The temporary file gets a generic mime type. The real mime is used only when the
            // file is created directly under its final name.
            doc = backend.createFile(parent, temp, if (caps.rename) "application/octet-stream" else mime)
            val digest = Hash.sha256()
            var size = 0L
            source().use { input ->
                backend.openWrite(doc).use { output ->
                    val buffer = ByteArray(Hash.BUFFER)
                    while (true) {
                        if (cancel.cancelled) throw CancelledException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        size += read
                    }
                    output.flush()
                }
            }
            val hash = Hash.hex(digest.digest())
            if (caps.reread) {
                val copy = backend.openRead(doc).use { Hash.of(it, cancel) }
                // Verification compares both the hash and the byte count of the reread copy
                // against what was written.
                if (copy.first != hash || copy.second != size) throw VerifyException()
            }
            val finalDoc = if (caps.rename) backend.rename(doc, finalName) else doc
            TreeCopyResult(finalDoc, finalName, hash, size, caps.reread)
        } catch (e: Exception) {
            doc?.let {
                // If the backend cannot delete, or the delete fails, the original error is
                // replaced by PartialLeftException.
                if (!caps.delete) throw PartialLeftException("Failed; partial copy left")
                try {
                    backend.delete(it)
                } catch (_: Exception) {
                    throw PartialLeftException("Failed; partial copy left")
                }
            }
            throw when (e) {
                is FilesException -> e
                is SecurityException -> FilesException("Access lost", e)
                else -> LocalFileOps.translate(e)
            }
        }
    }
}
