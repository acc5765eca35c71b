/*
 * Recovery works out what an interrupted job left on disk and acts on it. Each public action first
 * reconciles the job, which settles every journal step against the files that actually exist.
 * After that, inspect only counts, resume deletes unstaged fragments and re-runs the job through
 * the file operations, and keepPartial moves leftover temps to fresh names. removePartial undoes
 * finished steps from last to first. keepPartial and removePartial both end in close, which marks
 * the job CLOSED with a note.
 */
package com.dorlarex.files.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Reconciles the journal against disk reality and applies the recovery decisions.
 */
class Recovery(
    private val policy: PathPolicy,
    private val ops: LocalFileOps,
) {
    /**
     * The journal is read through ops on each access rather than being captured once.
     */
    private val journal get() = ops.journal
    private fun p(s: String): Path = Paths.get(s)
    /**
     * A null path counts as absent, and because links are not followed, a dangling symlink still
     * counts as present.
     */
    private fun exists(s: String?) = s != null && Files.exists(p(s), LinkOption.NOFOLLOW_LINKS)

    /** Decide the fate of every non-terminal step of [jobId] from facts on disk. */
    fun reconcile(jobId: Long) {
        // Steps are settled in order, and each later step sees a list whose earlier entries
        // already hold their settled values; the list is then discarded, so any lasting change
        // comes from settle itself.
        val steps = journal.steps(jobId).toMutableList()
        for (i in steps.indices) steps[i] = ops.settle(steps[i], steps)
    }

    /** What the user can see and decide. */
    fun inspect(jobId: Long): RecoveryReport {
        // The job is reconciled before counting, so the report reflects the current disk rather
        // than stale stages.
        reconcile(jobId)
        val job = journal.job(jobId)
        val steps = journal.steps(jobId)
        val published = steps.count {
            (it.kind == StepKind.COPY_FILE || it.kind == StepKind.RENAME) &&
                (it.stage == StepStage.PUBLISHED || it.stage == StepStage.DONE)
        }
        // partialFiles counts only temps whose files are still on disk; a recorded temp that is
        // missing is not counted.
        val temps = steps.count { !it.stage.terminal && it.temp != null && exists(it.temp) }
        val srcLeft = steps.count { it.kind == StepKind.DELETE_SOURCE && !it.stage.terminal }
        // canRemove is true only for these four job kinds, while canKeep excludes only COMPRESS.
        val removable = job.kind == JobKind.COPY || job.kind == JobKind.MOVE ||
            job.kind == JobKind.EXTRACT || job.kind == JobKind.COMPRESS
        return RecoveryReport(
            job = job,
            published = published,
            partialFiles = temps,
            sourcesLeft = srcLeft,
            canResume = job.state == JobState.INTERRUPTED || job.state == JobState.FAILED ||
                job.state == JobState.CANCELLED || job.state == JobState.PARTIAL,
            canKeep = job.kind != JobKind.COMPRESS,
            canRemove = removable,
        )
    }

    /** Continue [jobId] after reconciling it and dropping its stale fragments. */
    fun resume(
        jobId: Long,
        cancel: CancelToken = CancelToken(),
        progress: (Progress) -> Unit = {},
    ): JobRecord {
        reconcile(jobId)
        // Staged COPY_FILE temps survive here, while other marked fragments are deleted and their
        // steps go back to PENDING before the run.
        dropFragments(jobId, keepStaged = true)
        val job = journal.job(jobId)
        // The recovered flag is stored before ops.run starts.
        journal.store.putJob(job.copy(recovered = true))
        return ops.run(jobId, cancel, progress)
    }

    /**
     * Publish every staged-but-unpublished temp at a collision-safe name. A partial output is
     * never silently blended into an existing real one.
     */
    fun keepPartial(jobId: Long): JobRecord {
        reconcile(jobId)
        for (step in journal.steps(jobId)) {
            val stagedCopy = step.kind == StepKind.COPY_FILE && step.stage == StepStage.STAGED
            val extract = step.kind == StepKind.EXTRACT &&
                (step.stage == StepStage.STARTED || step.stage == StepStage.STAGED)
            // Only staged copies and started or staged extractions whose temp still exists are
            // kept; every other step is left as it is.
            if (!(stagedCopy || extract) || step.temp == null || !exists(step.temp)) continue
            val dest = p(step.dest!!)
            val dir = dest.parent
            // The probe checks candidate names in the destination folder, so the kept output never
            // overwrites an existing entry; extract outputs are named as folders.
            val name = ConflictPolicy.keepBothName(dest.fileName.toString(), isDir = extract) {
                Files.exists(dir.resolve(it), LinkOption.NOFOLLOW_LINKS)
            }
            // The final path is checked by the policy before anything is moved.
            policy.check(dir.resolve(name))
            Files.move(p(step.temp), dir.resolve(name))
            // The chosen name and its modification time are recorded, or 0 if the file can't be
            // read; removePartial later compares this time for extract outputs.
            journal.setStep(step, StepStage.PUBLISHED) {
                it.copy(dest = dir.resolve(name).toString(), destModified = Stat.of(dir.resolve(name))?.modified ?: 0)
            }
        }
        // With keepStaged false, any marked temp still left is deleted.
        dropFragments(jobId, keepStaged = false)
        return close(jobId, "Kept partial copy")
    }

    /** Remove everything safely attributable to this job. */
    fun removePartial(jobId: Long): JobRecord {
        reconcile(jobId)
        dropFragments(jobId, keepStaged = false)
        var kept = 0
        // Steps are walked in reverse, so the files inside a created folder are handled before its
        // MKDIR step tries to delete it.
        for (step in journal.steps(jobId).asReversed()) {
            try {
                when {
                    // Safe only if BOTH source and destination hash back to the recorded hash.
                    step.kind == StepKind.COPY_FILE && step.stage == StepStage.PUBLISHED -> {
                        val src = p(step.src!!)
                        val dst = p(step.dest!!)
                        // Both copies must still hash to the recorded value; if either differs,
                        // the destination is left alone and counted as kept.
                        if (Files.exists(src, LinkOption.NOFOLLOW_LINKS) &&
                            Hash.of(src).first == step.hash &&
                            Files.exists(dst, LinkOption.NOFOLLOW_LINKS) &&
                            Hash.of(dst).first == step.hash
                        ) {
                            policy.check(dst)
                            Files.delete(dst)
                            journal.setStep(step, StepStage.REMOVED)
                        } else if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS)) kept++
                    }
                    // A folder this job created, now empty again: remove just that level.
                    step.kind == StepKind.MKDIR && step.stage == StepStage.DONE -> {
                        val d = p(step.dest!!)
                        try {
                            // Files.delete fails on a non-empty folder, and that failure is
                            // ignored here without adding to kept.
                            Files.delete(d)
                            journal.setStep(step, StepStage.REMOVED)
                        } catch (_: IOException) {
                        }
                    }
                    // Only while the old name is free and the new one still exists.
                    step.kind == StepKind.RENAME && step.stage == StepStage.DONE -> {
                        val oldPath = p(step.src!!)
                        val newPath = p(step.dest!!)
                        if (!Files.exists(oldPath, LinkOption.NOFOLLOW_LINKS) &&
                            Files.exists(newPath, LinkOption.NOFOLLOW_LINKS)
                        ) {
                            // The renamed entry is moved back to its old name, and the step
                            // becomes REMOVED.
                            Files.move(newPath, oldPath, LinkOption.NOFOLLOW_LINKS)
                            journal.setStep(step, StepStage.REMOVED)
                        } else kept++
                    }
                    step.kind == StepKind.TRASH && step.stage == StepStage.DONE -> {
                        val trash = LocalTrash(p(step.dest!!))
                        // If the trash no longer holds the entry, nothing is restored and kept is
                        // not increased.
                        if (trash.has(step.extra!!)) {
                            trash.restore(step.extra)
                            journal.setStep(step, StepStage.REMOVED)
                        }
                    }
                    // Only while the job still owns the bytes it wrote (destModified).
                    (step.kind == StepKind.EXTRACT || step.kind == StepKind.COMPRESS) &&
                        step.stage == StepStage.PUBLISHED -> {
                        val out = p(step.dest!!)
                        val now = Stat.of(out)
                        // The output is deleted only if its modification time still matches the
                        // recorded one; a file changed after publishing is kept.
                        if (now != null && now.modified == step.destModified) {
                            Tree.delete(out)
                            journal.setStep(step, StepStage.REMOVED)
                        } else kept++
                    }
                }
            } catch (_: IOException) {
                // Only IOException is counted as kept; any other exception leaves the loop and
                // skips close.
                kept++
            }
        }
        // For example, two kept outputs give the note "Removed partial copy; 2 kept".
        return close(jobId, if (kept > 0) "Removed partial copy; $kept kept" else "Removed partial copy")
    }

    /**
     * Drop temp fragments this job owns. [keepStaged] spares STAGED copy temps only.
     */
    private fun dropFragments(jobId: Long, keepStaged: Boolean) {
        for (step in journal.steps(jobId)) {
            if (step.stage.terminal || step.temp == null) continue
            val temp = p(step.temp)
            // Only temps whose names start with the part mark are deleted, so other paths recorded
            // as temps are never touched.
            if (!temp.fileName.toString().startsWith(LocalFileOps.PART_MARK)) continue
            if (keepStaged && step.stage == StepStage.STAGED && step.kind == StepKind.COPY_FILE) continue
            try {
                // A failed delete is ignored, and the step is still reset below.
                Tree.delete(temp)
            } catch (_: IOException) {
            }
            if (step.stage == StepStage.STARTED || step.stage == StepStage.STAGED) {
                // The step goes back to PENDING without its temp reference.
                journal.setStep(step, StepStage.PENDING) { it.copy(temp = null) }
            } else if (step.stage == StepStage.FAILED) {
                // A FAILED step keeps its stage and only loses its temp reference.
                journal.store.putStep(step.copy(temp = null))
            }
        }
    }

    private fun close(jobId: Long, note: String): JobRecord {
        val job = journal.job(jobId)
        // A RUNNING job is first set to INTERRUPTED, so CLOSED is never set directly from RUNNING.
        if (job.state == JobState.RUNNING) journal.setJob(jobId, JobState.INTERRUPTED)
        return journal.setJob(jobId, JobState.CLOSED, note)
    }
}
