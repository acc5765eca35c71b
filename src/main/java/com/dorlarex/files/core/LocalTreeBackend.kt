/*
 * Implements TreeBackend on the local file system, with documents addressed by absolute path
 * strings. Every operation except exists first passes its path through PathPolicy, using
 * checkFolder for parents and check for targets, and then works on the returned path. Reads and
 * writes open channels without following links, and write streams force their data to storage on
 * close.
 */
package com.dorlarex.files.core

import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/** Direct file access. The policy is the safety line. */
class LocalTreeBackend(private val policy: PathPolicy) : TreeBackend {

    override val caps = ProviderCaps(
        write = true,
        createFolder = true,
        rename = true,
        delete = true,
        reread = true,
    )

    private fun p(s: String): Path = Paths.get(s)

    /**
     * Skips the policy and does not follow links, so a dangling link reports true.
     */
    override fun exists(parent: String, name: String): Boolean =
        Files.exists(p(parent).resolve(name), LinkOption.NOFOLLOW_LINKS)

    override fun createFile(parent: String, name: String, mime: String): String {
        val dir = policy.checkFolder(p(parent))
        val target = policy.check(dir.resolve(name))
        // Throws if anything already exists at the target.
        Files.createFile(target)
        return target.toString()
    }

    override fun createFolder(parent: String, name: String): String {
        val dir = policy.checkFolder(p(parent))
        val target = policy.check(dir.resolve(name))
        Files.createDirectory(target)
        return target.toString()
    }

    /**
     * Without CREATE, the file must already exist, for example from createFile, or the open fails.
     */
    override fun openWrite(doc: String): OutputStream {
        val path = policy.check(p(doc))
        // CREATE absent: the folder was checked, but the file may be a planted link.
        // NOFOLLOW makes the open fail on one instead of writing outside the storage.
        val channel = FileChannel.open(
            path, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING,
            LinkOption.NOFOLLOW_LINKS,
        )
        val out = Channels.newOutputStream(channel)
        return object : FilterOutputStream(out) {
            // Forwards whole ranges at once rather than using FilterOutputStream's default
            // byte-by-byte write.
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun close() {
                // Flushes, forces both content and metadata to storage, and closes the channel
                // even if flush or force throws.
                try { out.flush(); channel.force(true) } finally { channel.close() }
            }
        }
    }

    override fun openRead(doc: String): InputStream {
        val path = policy.check(p(doc))
        return Channels.newInputStream(
            FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
        )
    }

    override fun rename(doc: String, name: String): String {
        val source = policy.check(p(doc))
        val target = policy.check(source.resolveSibling(name))
        // Without REPLACE_EXISTING, the move fails when the target name already exists.
        Files.move(source, target)
        return target.toString()
    }

    override fun delete(doc: String) {
        val path = p(doc)
        // A missing file is not an error.
        Files.deleteIfExists(policy.check(path))
    }
}
