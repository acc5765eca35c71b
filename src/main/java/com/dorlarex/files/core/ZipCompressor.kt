/*
 * Writes a new zip archive from files and folders, recursing into folders in name order and
 * skipping symbolic links. Entry names are de-duplicated without regard to case, through a set
 * shared across the whole call. Free space is checked before each file, and the fault hook runs
 * before each file entry.
 */
package com.dorlarex.files.core

import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipCompressor(
    private val fault: FaultHook = FaultHook.NONE,
    private val space: SpaceProbe = SpaceProbe.REAL,
) {
    @Throws(IOException::class)
    fun write(
        sources: List<Path>,
        out: Path,
        cancel: CancelToken = CancelToken(),
    ) {
        val seen = HashSet<String>()
        // CREATE_NEW makes the call fail if out already exists, so an existing archive is never
        // overwritten.
        FileChannel.open(out, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { channel ->
            ZipOutputStream(Channels.newOutputStream(channel)).use { zip ->
                sources.forEach { add(zip, it, it.fileName.toString(), seen, cancel, out) }
                zip.finish()
                zip.flush()
                // force writes the archive's data to the storage device before the channel closes.
                channel.force(true)
            }
        }
    }

    @Throws(IOException::class)
    private fun add(
        zip: ZipOutputStream,
        p: Path,
        name: String,
        seen: MutableSet<String>,
        cancel: CancelToken,
        out: Path,
    ) {
        if (cancel.cancelled) throw CancelledException()
        val stat = Stat.of(p) ?: return
        if (stat.isLink) return
        // A name already seen, ignoring case, is skipped along with its whole subtree. For
        // example, sources A.txt and a.txt keep only the first.
        if (!seen.add(name.lowercase())) return
        if (stat.isDir) {
            zip.putNextEntry(ZipEntry("$name/").apply { time = stat.modified })
            zip.closeEntry()
            val children = Files.newDirectoryStream(p).use { stream -> stream.toList() }
            children.sortedBy { it.fileName.toString() }.forEach {
                add(zip, it, "$name/${it.fileName}", seen, cancel, out)
            }
        } else if (stat.isFile) {
            // Compares the usable space in the archive's folder, less the reserve, with the
            // uncompressed file size.
            if (space.usable(out.parent) - LocalFileOps.RESERVE < stat.size) throw NoSpaceException()
            fault.at(Point.BEFORE, Stage.ZIP_WRITE, p)
            zip.putNextEntry(ZipEntry(name).apply { time = stat.modified })
            // With NOFOLLOW_LINKS the open refuses to follow a link, even if the path changed
            // since the Stat check.
            FileChannel.open(p, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                Channels.newInputStream(channel).use { input -> copy(input, zip, cancel) }
            }
            zip.closeEntry()
        }
    }

    @Throws(IOException::class)
    private fun copy(
        input: InputStream,
        output: OutputStream,
        cancel: CancelToken,
    ) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            if (cancel.cancelled) throw CancelledException()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
        }
    }
}
