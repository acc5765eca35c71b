package com.dorlarex.files.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime

/**
 * Extracts a zip into a *fresh* staging folder with cooperative cancel and a periodic
 * write-time space check. Entry names are treated as untrusted: a path escaping the
 * staging root is rejected.
 */
class ZipExtractor(
    private val limits: ArchiveLimits = ArchiveLimits(),
    private val space: SpaceProbe = SpaceProbe.REAL,
    private val fault: FaultHook = FaultHook.NONE,
) {
    fun extractInto(zip: Path, staging: Path, cancel: CancelToken = CancelToken()) {
        SafeZipReader(zip, limits).use { reader ->
            val parent = staging.parent
            if (space.usable(parent!!) - limits.reserveBytes < reader.totalBytes) throw NoSpaceException()
            Files.createDirectory(staging)   // staging is a fresh child; fail if it exists
            val root = staging.toAbsolutePath().normalize()
            val buf = ByteArray(64 * 1024)
            var totalWritten = 0L
            var sinceSpacePoll = 0L
            for (item in reader.entries) {
                if (cancel.cancelled) throw CancelledException()
                val target = root.resolve(item.name.trimEnd('/')).normalize()
                // Re-assert that the target stays strictly inside staging (never its root, never a parent).
                if (!target.startsWith(root) || target == root) throw ZipRejectedException("Unsafe name in zip")
                fault.at(Point.BEFORE, Stage.EXTRACT_ENTRY, target)
                if (item.isDir) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    reader.open(item).use { input ->
                        Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { out ->
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                totalWritten += n
                                sinceSpacePoll += n
                                // Enforce the unpacked-size cap on the bytes actually written.
                                if (totalWritten > limits.maxTotalBytes) throw ZipRejectedException("Zip too large when unpacked")
                                out.write(buf, 0, n)
                                if (sinceSpacePoll >= 4L * 1024 * 1024) {
                                    sinceSpacePoll = 0
                                    if (cancel.cancelled) throw CancelledException()
                                    if (space.usable(parent) < limits.reserveBytes) throw NoSpaceException()
                                }
                            }
                        }
                    }
                    if (item.modified > 0) Files.setLastModifiedTime(target, FileTime.fromMillis(item.modified))
                    fault.at(Point.AFTER, Stage.EXTRACT_ENTRY, target)
                }
            }
        }
    }
}
