package com.dorlarex.files.core

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime

/**
 * Recoverable local operations.
 *
 * Each mutation is journaled before and after its risky boundary so an
 * interrupted job can be settled against the disk and resumed.
 */
class LocalFileOps(
    private val policy: PathPolicy,
    val journal: Journal,
    private val fault: FaultHook = FaultHook.NONE,
    private val space: SpaceProbe = SpaceProbe.REAL,
    private val limits: ArchiveLimits = ArchiveLimits(),
) {
    /**
     * Holds the latest journaled record of one step. Every stage change goes through the journal,
     * so rec never runs ahead of it.
     */
    private inner class Ctx(r: StepRecord) {
        var rec: StepRecord = r
        fun set(to: StepStage, change: (StepRecord) -> StepRecord = { it }) {
            rec = journal.setStep(rec, to, change)
        }
    }

    /** Journals a planned job and returns its id. */
    fun start(plan: Plan): Long = journal.create(plan.job, plan.steps)

    /**
     * Runs a job to a terminal state.
     *
     * [cancel] stops at a boundary, keeping every finished step finished.
     * [progress] receives the current file and bytes after every chunk.
     */
    fun run(
        jobId: Long,
        cancel: CancelToken = CancelToken(),
        progress: (Progress) -> Unit = {},
    ): JobRecord {
        val job = journal.setJob(jobId, JobState.RUNNING)
        val steps = journal.steps(jobId).toMutableList()
        // Copy progress covers copy steps only. Already finished copies count as done, so a
        // resumed job starts partway: copies of 10, 20 and 30 bytes with the first finished give
        // 10 of 60.
        val totalBytes = steps.filter { it.kind == StepKind.COPY_FILE }.sumOf { it.size }
        var doneBytes = steps
            .filter { it.kind == StepKind.COPY_FILE && it.stage.terminal }.sumOf { it.size }
        // Trash, restore and delete go on past a failed item; other jobs stop at
        // the first failure.
        val lenient = job.kind == JobKind.TRASH ||
            job.kind == JobKind.RESTORE ||
            job.kind == JobKind.DELETE
        // Set when a copy landed but its original could not be removed; the job ends PARTIAL, not
        // FAILED.
        var remaining = false
        var failed = 0
        var lastError: String? = null

        for (i in steps.indices) {
            // Finished steps are skipped, so rerunning a job never repeats an effect.
            if (steps[i].stage.terminal) continue
            if (cancel.cancelled) return finish(jobId, JobState.CANCELLED, cancelledText(steps))
            val c = Ctx(steps[i])
            // A step failed in an earlier run is retried from pending with its failure text
            // cleared.
            if (c.rec.stage == StepStage.FAILED) {
                c.set(StepStage.PENDING) { it.copy(error = null) }
            }
            progress(Progress(i, steps.size, doneBytes, totalBytes, c.rec.src ?: c.rec.dest))
            try {
                when (c.rec.kind) {
                    StepKind.MKDIR -> mkdir(c)
                    StepKind.COPY_FILE -> {
                        // Bytes of earlier files, so progress adds this file's partial count to
                        // them.
                        val before = doneBytes
                        copyFile(c, job, cancel) { b ->
                            progress(Progress(i, steps.size, before + b, totalBytes, c.rec.src))
                        }
                        doneBytes += c.rec.size
                    }
                    StepKind.RENAME -> rename(c)
                    // link indexes the copy step in this job's step list that this removal depends
                    // on.
                    StepKind.DELETE_SOURCE -> deleteSource(c, steps[c.rec.link], job)
                    StepKind.RMDIR_SOURCE -> rmdirSource(c)
                    StepKind.TRASH -> trash(c, if (job.kind == JobKind.TRASH) "Trash" else "Replace")
                    StepKind.RESTORE -> restore(c)
                    StepKind.DELETE_FOREVER -> deleteForever(c, cancel)
                    StepKind.EXTRACT -> extract(c, cancel)
                    StepKind.COMPRESS -> compress(c, job, cancel)
                }
                steps[i] = c.rec
            } catch (e: CancelledException) {
                // A step cut off mid-effect goes back to pending. Published or done steps keep
                // their stage.
                if (c.rec.stage == StepStage.STARTED || c.rec.stage == StepStage.STAGED) {
                    c.set(StepStage.PENDING) { it.copy(temp = null) }
                }
                steps[i] = c.rec
                return finish(jobId, JobState.CANCELLED, cancelledText(steps))
            } catch (e: Exception) {
                // Only I/O, security and argument errors count as step failures. Anything else is
                // rethrown before the job is finished, so the journal still shows it RUNNING.
                if (e !is IOException && e !is SecurityException && e !is IllegalArgumentException) throw e
                // Failure inside an effect leaves the step unknown: settle it from disk.
                val settled = try {
                    settle(c.rec, steps)
                } catch (ee: Exception) {
                    c.rec
                }
                if (settled.stage.terminal) {
                    // The effect finished although an error surfaced after it.
                    steps[i] = settled
                    if (settled.kind == StepKind.COPY_FILE) doneBytes += settled.size
                    continue
                }
                c.rec = settled
                val text = words(e)
                c.set(StepStage.FAILED) { it.copy(error = text) }
                steps[i] = c.rec
                // A failed source removal never stops the job, even a strict one, because the copy
                // already exists.
                if (c.rec.kind == StepKind.DELETE_SOURCE || c.rec.kind == StepKind.RMDIR_SOURCE) {
                    // The copy is safe; the original was not removed.
                    remaining = true
                    lastError = text
                    continue
                }
                // A strict job ends at its first failure. Later steps stay untouched for a later
                // run.
                if (!lenient) return finish(jobId, JobState.FAILED, text)
                failed++
                lastError = text
                continue
            }
        }
        val finalJob = journal.job(jobId)
        return when {
            // A kept original outranks other failures in the final state.
            remaining -> finish(jobId, JobState.PARTIAL, "Copied; original remains")
            failed > 0 -> finish(jobId, JobState.PARTIAL, "$failed not done: $lastError")
            else -> finish(jobId, JobState.DONE, doneText(finalJob, steps))
        }
    }

    private fun finish(jobId: Long, state: JobState, error: String?): JobRecord =
        journal.setJob(jobId, state, error)

    private fun doneText(job: JobRecord, steps: List<StepRecord>): String {
        val n = job.sources.size
        // For restore and delete the step count is used when larger than the source list: 0
        // sources and 4 steps give a count of 4.
        val removed = if (job.kind == JobKind.RESTORE || job.kind == JobKind.DELETE) steps.size else 0
        val count = maxOf(n, removed)
        return when (job.kind) {
            JobKind.COPY -> "Copied ${Sizes.items(count)}"
            JobKind.MOVE -> "Moved ${Sizes.items(count)}"
            JobKind.TRASH -> "Moved ${Sizes.items(count)} to Trash"
            JobKind.RESTORE -> "Restored ${Sizes.items(count)}"
            JobKind.DELETE -> "Deleted ${Sizes.items(count)}"
            JobKind.EXTRACT -> "Extracted"
            JobKind.COMPRESS -> "Compressed"
        }
    }

    /** Text for a job stopped by cancellation. */
    private fun cancelledText(steps: List<StepRecord>): String {
        val total = steps.count { it.kind == StepKind.COPY_FILE }
        // Only PUBLISHED copies count. A staged file is not reported as copied.
        val done = steps.count { it.kind == StepKind.COPY_FILE && it.stage == StepStage.PUBLISHED }
        return if (total > 0 && done > 0) "Cancelled; $done of $total files copied" else "Cancelled"
    }

    // region Reconciliation

    private fun has(path: String?): Boolean =
        path != null && Files.exists(p(path), LinkOption.NOFOLLOW_LINKS)

    /**
     * Reconciles an interrupted step against the real file system. A step is
     * marked finished only when the disk proves its effect; otherwise it goes
     * back to pending. Pending, failed and finished steps are returned as they are.
     */
    fun settle(st: StepRecord, all: List<StepRecord> = journal.steps(st.jobId)): StepRecord {
        // Only in-flight stages, STARTED and STAGED, are checked against the disk.
        if (st.stage.terminal || st.stage == StepStage.PENDING || st.stage == StepStage.FAILED) {
            return st
        }
        return when (st.kind) {
            StepKind.MKDIR -> {
                // NOFOLLOW_LINKS means a symlink to a directory does not count.
                val isDir = Files.isDirectory(p(st.dest!!), LinkOption.NOFOLLOW_LINKS)
                settleTo(st, if (isDir) StepStage.DONE else StepStage.PENDING)
            }

            StepKind.COPY_FILE -> settleCopy(st) ?: st

            StepKind.RENAME -> {
                // Done only if the source name is gone and the destination exists.
                val landed = !has(st.src) && has(st.dest)
                settleTo(st, if (landed) StepStage.DONE else StepStage.PENDING)
            }

            StepKind.DELETE_SOURCE -> {
                // Done only if the source is gone and its published copy exists.
                val copy = all.getOrNull(st.link)
                // The original counts as removed only when its linked copy is journaled PUBLISHED
                // and still exists, so a vanished source without a copy goes back to pending.
                val proven = !has(st.src) && copy != null &&
                    copy.stage == StepStage.PUBLISHED && has(copy.dest)
                settleTo(st, if (proven) StepStage.DONE else StepStage.PENDING)
            }

            StepKind.RMDIR_SOURCE -> {
                // An absent source directory counts as removed.
                val empty = !has(st.src)
                settleTo(st, if (empty) StepStage.DONE else StepStage.PENDING)
            }

            StepKind.TRASH -> {
                // Reconciles the trash first so its contents reflect the disk before the id is
                // looked up.
                val trash = LocalTrash(p(st.dest!!))
                trash.reconcile()
                val trashed = !has(st.src) && trash.has(st.extra!!)
                settleTo(st, if (trashed) StepStage.DONE else StepStage.PENDING)
            }

            StepKind.RESTORE,
            StepKind.DELETE_FOREVER,
            -> {
                val trash = LocalTrash(p(st.src!!))
                trash.reconcile()
                // Restore and delete forever are done exactly when the id is no longer in the
                // trash.
                settleTo(st, if (trash.has(st.extra!!)) StepStage.PENDING else StepStage.DONE)
            }

            StepKind.EXTRACT,
            StepKind.COMPRESS,
            -> {
                // Extract and compress count as published only from STAGED with the staging path
                // gone and the destination present; compress must also match the journaled hash. A
                // STARTED step is returned unchanged, so the next run clears its temp and starts
                // again.
                val proven = st.stage == StepStage.STAGED &&
                    !has(st.temp) && has(st.dest) &&
                    (st.kind == StepKind.EXTRACT || Hash.of(p(st.dest!!)).first == st.hash)
                if (proven) {
                    settleTo(st, StepStage.PUBLISHED) {
                        it.copy(destModified = Stat.of(p(it.dest!!))?.modified ?: 0L)
                    }
                } else {
                    st
                }
            }
        }
    }

    /**
     * Returns null when the record should stay as it is: the step is not STAGED, or its temp still
     * holds the staged bytes and the resume path in copyFile will publish it.
     */
    private fun settleCopy(st: StepRecord): StepRecord? {
        if (st.stage != StepStage.STAGED) return null
        val temp = st.temp?.let(::p)
        if (temp != null && Files.exists(temp, LinkOption.NOFOLLOW_LINKS)) {
            if (Hash.of(temp).first == st.hash) return null // Published by the normal resume path.
            Files.deleteIfExists(temp)
            return settleTo(st, StepStage.PENDING) { it.copy(temp = null, hash = null) }
        }

        val destPath = p(st.dest!!)
        val stat = Stat.of(destPath)
        // With no temp left, the move happened only if the destination is a file of the journaled
        // size and hash.
        if (stat != null && stat.isFile && stat.size == st.size && Hash.of(destPath).first == st.hash) {
            return settleTo(st, StepStage.PUBLISHED) { it.copy(destModified = stat.modified) }
        }
        return settleTo(st, StepStage.PENDING) { it.copy(temp = null, hash = null) }
    }

    private fun settleTo(st: StepRecord, stage: StepStage, change: (StepRecord) -> StepRecord = { it }) =
        journal.setStep(st, stage, change)

    // endregion

    private fun p(s: String?): Path {
        // IllegalArgumentException here becomes a step failure in run.
        if (s == null) throw IllegalArgumentException("missing path")
        return Paths.get(s)
    }

    // region MKDIR

    private fun mkdir(c: Ctx) {
        // The path is checked before STARTED is journaled.
        val dest = policy.check(p(c.rec.dest))
        c.set(StepStage.STARTED)
        fault.at(Point.BEFORE, Stage.MKDIR, dest)
        if (!Files.isDirectory(dest, LinkOption.NOFOLLOW_LINKS)) {
            // Something other than a directory under this name is refused, not replaced.
            if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) throw FilesException("Name taken")
            Files.createDirectory(dest) // Never creates parents.
        }
        fault.at(Point.AFTER, Stage.MKDIR, dest)
        c.set(StepStage.DONE)
    }

    // endregion

    // region COPY_FILE

    private fun tempFor(dest: Path, r: StepRecord): Path =
        dest.resolveSibling("$PART_MARK${r.jobId}-${r.index}")

    private fun copyFile(c: Ctx, job: JobRecord, cancel: CancelToken, onBytes: (Long) -> Unit) {
        val src = policy.check(p(c.rec.src))
        val dest = policy.check(p(c.rec.dest))

        // A previous attempt left a part file. Publish it only if its size and
        // hash match what was staged; otherwise remove it.
        c.rec.temp?.let { temp ->
            val tempFile = p(temp)
            // Only a STAGED temp with a journaled hash is reused. A STARTED temp may be partial,
            // so it is deleted.
            if (c.rec.stage == StepStage.STAGED && c.rec.hash != null &&
                Files.exists(tempFile, LinkOption.NOFOLLOW_LINKS)
            ) {
                val (h, n) = Hash.of(tempFile)
                if (h == c.rec.hash && n == c.rec.size) {
                    publish(c, tempFile)
                    return
                }
            }
            Files.deleteIfExists(tempFile)
        }
        // Any other unfinished stage restarts clean, with no temp and no hash.
        if (c.rec.stage != StepStage.PENDING) c.set(StepStage.PENDING) { it.copy(temp = null, hash = null) }

        val srcStat = Stat.of(src) ?: throw FilesException("Source missing")
        if (!srcStat.isFile) throw FilesException("Not a file")
        // At least RESERVE must stay free after the copy. With 100 MiB usable and a 32 MiB
        // reserve, files up to 68 MiB pass.
        if (space.usable(dest.parent) - RESERVE < srcStat.size) throw NoSpaceException()

        val tempPath = tempFor(dest, c.rec)
        // The temp path, size and modified time are journaled before the temp file exists, so an
        // interrupted run can find and remove it.
        c.set(StepStage.STARTED) {
            it.copy(temp = tempPath.toString(), size = srcStat.size, srcModified = srcStat.modified)
        }

        val sha = Hash.sha256()
        try {
            fault.at(Point.BEFORE, Stage.COPY_OPEN, tempPath)
            // NOFOLLOW_LINKS refuses to read through a symlink source. CREATE_NEW fails rather
            // than reuse an existing temp.
            val copied = FileChannel.open(src, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { i ->
                FileChannel.open(
                    tempPath,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                ).use { o ->
                    val buf = ByteBuffer.allocate(Hash.BUFFER)
                    var n: Long = 0
                    var sinceCheck: Long = 0
                    while (true) {
                        if (cancel.cancelled) throw CancelledException()
                        buf.clear()
                        val read = i.read(buf)
                        if (read < 0) break
                        buf.flip()
                        // Hashes what was read before write advances the buffer. The backing array
                        // holds this chunk at offsets 0 until read.
                        sha.update(buf.array(), 0, read)
                        // A channel write may be partial, so write until the buffer is empty.
                        while (buf.hasRemaining()) o.write(buf)
                        n += read
                        sinceCheck += read
                        fault.at(Point.AFTER, Stage.COPY_CHUNK, tempPath)
                        // Free space is checked again after each 8 MiB written, and the copy stops
                        // below 16 MiB usable.
                        if (sinceCheck >= SPACE_CHECK_EVERY) {
                            if (space.usable(dest.parent) < 16L * 1024 * 1024) throw NoSpaceException()
                            sinceCheck = 0
                        }
                        onBytes(n)
                    }
                    fault.at(Point.BEFORE, Stage.COPY_FLUSH, tempPath)
                    // Forced to disk before STAGED, so the journaled hash describes durable bytes.
                    o.force(true)
                    fault.at(Point.AFTER, Stage.COPY_FLUSH, tempPath)
                    n
                }
            }

            // Keep the source's modified time on the copy.
            Files.setLastModifiedTime(tempPath, FileTime.fromMillis(srcStat.modified))

            // The source must not have changed while it was read.
            val after = Stat.of(src)
            // The copied byte count must also equal the size taken before reading.
            if (after == null || !after.same(srcStat) || copied != srcStat.size) {
                throw SourceChangedException()
            }
            val hash = Hash.hex(sha.digest())

            // Verify the exact staged bytes, not the source again.
            fault.at(Point.BEFORE, Stage.COPY_VERIFY, tempPath)
            // Re-reads the temp file from disk rather than trusting the running digest.
            val (h, n) = Hash.of(tempPath, cancel)
            if (h != hash || n != copied) throw VerifyException()
            fault.at(Point.AFTER, Stage.COPY_VERIFY, tempPath)

            // STAGED with a hash is the resume point: a restart may publish this temp without
            // copying again.
            c.set(StepStage.STAGED) { it.copy(hash = hash) }
        } catch (e: Exception) {
            if (e !is IOException && e !is SecurityException) throw e
            try {
                Files.deleteIfExists(tempPath)
            } catch (ignored: IOException) {
            }
            // Only a STARTED step is reset here; the run loop settles or fails the rest.
            if (c.rec.stage == StepStage.STARTED) c.set(StepStage.PENDING) { it.copy(temp = null) }
            throw if (e is FilesException) e else translate(e)
        }
        publish(c, tempPath)
    }

    /** Publishes a verified temp file under its final name without replacing anything. */
    private fun publish(c: Ctx, temp: Path) {
        var dest = p(c.rec.dest)

        // Never overwrite. If another file already has this name, journal a
        // keep-both name before the no-replace move.
        if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
            val parent = dest.parent
            val leaf = dest.fileName.toString()
            dest = parent.resolve(
                ConflictPolicy.keepBothName(leaf, false) {
                    Files.exists(parent.resolve(it), LinkOption.NOFOLLOW_LINKS)
                },
            )
            c.set(StepStage.STAGED) { it.copy(dest = dest.toString()) }
        }

        try {
            fault.at(Point.BEFORE, Stage.PUBLISH, dest)
            try {
                Files.move(temp, dest) // Atomic create only. Never replace.
            } catch (e: FileAlreadyExistsException) {
                // Another file arrived after the check; never replace it.
                throw FilesException("Name taken")
            }
            // Syncs the parent so the new name survives a crash.
            syncDir(dest.parent)
            fault.at(Point.AFTER, Stage.PUBLISH, dest)
        } catch (e: IOException) {
            // The rename may have completed before a later failure, so trust the
            // real file system: only a final file with the staged hash counts.
            val stayedTemp = Files.exists(temp, LinkOption.NOFOLLOW_LINKS)
            // If the temp still exists, the move did not happen.
            val finalVerified = if (stayedTemp) {
                false
            } else {
                val st = Stat.of(dest)
                st != null && st.isFile && Hash.of(dest).first == c.rec.hash
            }
            if (!finalVerified) {
                try {
                    Files.deleteIfExists(temp)
                } catch (ignored: IOException) {
                }
                // A publish that cannot be proven restarts the copy from scratch.
                c.set(StepStage.PENDING) { it.copy(temp = null, hash = null) }
                throw e
            }
        }
        val st = Stat.of(dest) ?: throw FilesException("Copy missing")
        // The published copy's modified time is journaled; deleteSource compares against it before
        // removing the original.
        c.set(StepStage.PUBLISHED) { it.copy(destModified = st.modified) }
    }

    // endregion

    // region RENAME

    private fun rename(c: Ctx) {
        val src = policy.check(p(c.rec.src))
        var dest = policy.check(p(c.rec.dest))
        if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) throw FilesException("Not found")

        // Choose once and journal the result before the move, so a resumed step
        // uses the same final path.
        if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
            val parent = dest.parent
            val leaf = dest.fileName.toString()
            val directory = Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)
            dest = parent.resolve(
                ConflictPolicy.keepBothName(leaf, directory) {
                    Files.exists(parent.resolve(it), LinkOption.NOFOLLOW_LINKS)
                },
            )
        }
        c.set(StepStage.STARTED) { it.copy(dest = dest.toString()) }

        fault.at(Point.BEFORE, Stage.RENAME, dest)
        try {
            // NOFOLLOW_LINKS moves a link itself, not its target.
            Files.move(src, dest, LinkOption.NOFOLLOW_LINKS)
        } catch (e: IOException) {
            throw translate(e)
        }
        syncDir(dest.parent)
        fault.at(Point.AFTER, Stage.RENAME, dest)
        c.set(StepStage.DONE)
    }

    // endregion

    // region DELETE_SOURCE / RMDIR_SOURCE

    private fun deleteSource(c: Ctx, copy: StepRecord, job: JobRecord) {
        // The original is removed only after its copy was journaled PUBLISHED.
        if (copy.stage != StepStage.PUBLISHED) throw FilesException("Copied; original remains")
        val src = policy.check(p(copy.src))
        val destPath = policy.check(p(copy.dest))
        c.set(StepStage.STARTED)

        // Check the published copy again before the original goes.
        val destStat = Stat.of(destPath) ?: throw FilesException("Copy missing; original kept")
        // Size and modified time must still match the journal.
        if (!destStat.isFile || destStat.size != copy.size || destStat.modified != copy.destModified) {
            throw FilesException("Copy changed; original kept")
        }

        val srcStat = Stat.of(src)
        if (srcStat == null) {
            // Already gone. Absence of the original is the state we wanted.
            c.set(StepStage.DONE)
            return
        }
        // The original must still match the size and modified time taken when it was copied.
        if (!srcStat.isFile || srcStat.size != copy.size || srcStat.modified != copy.srcModified) {
            throw FilesException("Original changed; kept")
        }

        // A recovered job hashes both names again before the original is removed.
        if (job.recovered) {
            if (Hash.of(destPath).first != copy.hash) throw FilesException("Copy changed; original kept")
            if (Hash.of(src).first != copy.hash) throw FilesException("Original changed; kept")
        }

        fault.at(Point.BEFORE, Stage.DELETE_SOURCE, src)
        try {
            Files.delete(src) // A link, never a follow.
        } catch (e: IOException) {
            throw FilesException("Copied; original remains", e)
        }
        fault.at(Point.AFTER, Stage.DELETE_SOURCE, src)
        c.set(StepStage.DONE)
    }

    private fun rmdirSource(c: Ctx) {
        val src = policy.check(p(c.rec.src))
        c.set(StepStage.STARTED)
        // An absent directory counts as removed. Files.delete removes only an empty directory.
        if (Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
            fault.at(Point.BEFORE, Stage.RMDIR_SOURCE, src)
            try {
                Files.delete(src)
            } catch (e: DirectoryNotEmptyException) {
                // Something is still inside. Refuse, never delete it.
                throw FilesException("Copied; original remains")
            } catch (e: IOException) {
                throw FilesException("Copied; original remains", e)
            }
            fault.at(Point.AFTER, Stage.RMDIR_SOURCE, src)
        }
        c.set(StepStage.DONE)
    }

    // endregion

    // region TRASH / RESTORE / DELETE_FOREVER

    private fun trash(c: Ctx, op: String) {
        val src = policy.check(p(c.rec.src))
        val trash = LocalTrash(p(c.rec.dest), fault)
        val id = c.rec.extra ?: throw IllegalArgumentException("no trash id")
        c.set(StepStage.STARTED)
        // A missing source counts as trashed only when its id is already in the trash.
        if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
            // Already gone. Confirm the move is real before declaring success.
            if (!trash.has(id)) throw FilesException("Not found")
            c.set(StepStage.DONE)
            return
        }
        // An existing id means something is wrong; refuse rather than invent one.
        if (trash.has(id)) throw FilesException("Trash id taken")
        trash.put(src, op, id)
        c.set(StepStage.DONE)
    }

    private fun restore(c: Ctx) {
        val trash = LocalTrash(policy.checkFolder(p(c.rec.src)), fault)
        val id = c.rec.extra ?: throw IllegalArgumentException("no trash id")

        // A resumed step may already have restored the item before it was interrupted.
        val wasRunning = c.rec.stage == StepStage.STARTED
        // After an interrupted run, a missing id means the restore already happened. On a first
        // attempt it is an error, refused before STARTED is journaled: settling a started restore
        // whose id is absent would count it as restored.
        if (!trash.has(id)) {
            if (wasRunning) c.set(StepStage.DONE) else throw FilesException("Not in Trash")
            return
        }
        c.set(StepStage.STARTED)
        val restored = trash.restore(id)
        c.set(StepStage.DONE) { it.copy(dest = restored.toString()) }
    }

    private fun deleteForever(c: Ctx, cancel: CancelToken) {
        val trash = LocalTrash(policy.checkFolder(p(c.rec.src)), fault)
        val id = c.rec.extra ?: throw IllegalArgumentException("no trash id")
        c.set(StepStage.STARTED)
        // An id already gone from the trash counts as deleted.
        if (trash.has(id)) trash.deleteForever(id, cancel)
        c.set(StepStage.DONE)
    }

    // endregion

    // region EXTRACT / COMPRESS

    private fun extract(c: Ctx, cancel: CancelToken) {
        val archive = policy.check(p(c.rec.src))
        val dest = policy.check(p(c.rec.dest))
        val staging = tempFor(dest, c.rec)

        // Clear a stale staging tree from an earlier attempt, then start fresh.
        c.rec.temp?.let { Tree.delete(p(it)) }
        if (c.rec.stage != StepStage.PENDING) c.set(StepStage.PENDING) { it.copy(temp = null) }
        // The staging path is journaled before extraction writes into it.
        c.set(StepStage.STARTED) { it.copy(temp = staging.toString()) }

        try {
            ZipExtractor(limits, space, fault).extractInto(archive, staging, cancel)
        } catch (e: Exception) {
            if (e !is IOException && e !is SecurityException) throw e
            try {
                Tree.delete(staging)
            } catch (ignored: IOException) {
            }
            c.set(StepStage.PENDING) { it.copy(temp = null) }
            throw e
        }
        c.set(StepStage.STAGED)
        publishTree(c, staging)
    }

    /** Publishes a staging tree with one no-replace move. */
    private fun publishTree(c: Ctx, staging: Path) {
        var dest = p(c.rec.dest)
        if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
            val parent = dest.parent
            val leaf = dest.fileName.toString()
            dest = parent.resolve(
                ConflictPolicy.keepBothName(leaf, true) {
                    Files.exists(parent.resolve(it), LinkOption.NOFOLLOW_LINKS)
                },
            )
            c.set(StepStage.STAGED) { it.copy(dest = dest.toString()) }
        }
        try {
            fault.at(Point.BEFORE, Stage.PUBLISH, dest)
            // Without REPLACE_EXISTING the move fails if the destination appeared meanwhile.
            Files.move(staging, dest)
            fault.at(Point.AFTER, Stage.PUBLISH, dest)
        } catch (e: IOException) {
            // The move counts only if staging is gone and a directory stands at the destination.
            val landed =
                !Files.exists(staging, LinkOption.NOFOLLOW_LINKS) &&
                    Files.isDirectory(dest, LinkOption.NOFOLLOW_LINKS)
            if (!landed) {
                try {
                    Tree.delete(staging)
                } catch (ignored: IOException) {
                }
                c.set(StepStage.PENDING) { it.copy(temp = null) }
                throw e
            }
        }
        // destModified falls back to 0 when the destination cannot be read.
        c.set(StepStage.PUBLISHED) { it.copy(destModified = Stat.of(dest)?.modified ?: 0) }
    }

    private fun compress(c: Ctx, job: JobRecord, cancel: CancelToken) {
        val destZip = policy.check(p(c.rec.dest))
        // Each path may have changed links since it was chosen. Re-prove it.
        val sources = job.sources.map { policy.checkItem(p(it)) }
        val tempZip = tempFor(destZip, c.rec)

        c.rec.temp?.let { Files.deleteIfExists(p(it)) }
        if (c.rec.stage != StepStage.PENDING) c.set(StepStage.PENDING) { it.copy(temp = null) }
        c.set(StepStage.STARTED) { it.copy(temp = tempZip.toString()) }

        try {
            ZipCompressor(fault, space).write(sources, tempZip, cancel)
            // Prove the archive before anyone can open it.
            SafeZipReader(
                tempZip,
                ArchiveLimits(maxEntries = Int.MAX_VALUE, maxTotalBytes = Long.MAX_VALUE),
            ).use { it.verifyAll(cancel) }
        } catch (e: Exception) {
            if (e !is IOException && e !is SecurityException) throw e
            try {
                Files.deleteIfExists(tempZip)
            } catch (ignored: IOException) {
            }
            c.set(StepStage.PENDING) { it.copy(temp = null) }
            throw e
        }
        // The hash is journaled so publish and settle can prove the final archive.
        c.set(StepStage.STAGED) { it.copy(hash = Hash.of(tempZip).first) }
        publish(c, tempZip)
    }

    // endregion

    private fun syncDir(dir: Path) {
        try {
            FileChannel.open(dir, StandardOpenOption.READ).use { it.force(true) }
        } catch (ignored: Exception) {
            // Not every platform can sync a directory.
        }
    }

    companion object {
        /** Free space that must remain after a copy, or the copy is refused. */
        const val RESERVE: Long = 32L * 1024 * 1024

        private const val SPACE_CHECK_EVERY: Long = 8L * 1024 * 1024

        /** Name prefix of partly written files. */
        const val PART_MARK = ".dorlarex-part-"

        /** Translates a raw failure into the single sentence shown to the user. */
        fun translate(x: Exception): FilesException {
            if (x is FilesException) return x
            if (x is NoSuchFileException) return FilesException("Not found", x)
            if (x is AccessDeniedException || x is SecurityException) {
                return FilesException("No access", x)
            }
            if (x is FileAlreadyExistsException) return FilesException("Name taken", x)
            val msg = x.message.orEmpty()
            // Disk-full and cross-device errors are recognised by their message text.
            if (msg.contains("No space", ignoreCase = true) || msg.contains("ENOSPC")) {
                return NoSpaceException()
            }
            if (msg.contains("cross-device", ignoreCase = true) || msg.contains("EXDEV")) {
                return FilesException("Can't move between these", x)
            }
            return FilesException("Could not finish", x)
        }

        /**
         * Falls back to a fixed sentence when the translation has no message.
         */
        fun words(x: Exception): String = translate(x).message ?: "Could not finish"
    }
}
