package com.dorlarex.files.core

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

/** Turns a bulk request into a [JobRecord] + [StepRecord]s. Nothing is written here. */
class OperationPlanner(
    private val policy: PathPolicy,
    private val space: SpaceProbe = SpaceProbe.REAL,
) {

    /** Names in [sources] that would collide in [destDir]. */
    fun clashes(sources: List<Path>, destDir: Path): List<String> {
        val dest = policy.checkFolder(destDir)
        // NOFOLLOW_LINKS makes a dangling symlink count as a clash.
        return sources.map { it.fileName.toString() }.filter { Files.exists(dest.resolve(it), LinkOption.NOFOLLOW_LINKS) }
    }

    /**
     * Plans the copy or move of [sources] into [destDir].
     *
     * Sources are examined as they are *right now* — a move that crosses volumes becomes copy +
     * delete, expanded from the tree as it stands.
     */
    fun copy(sources: List<Path>, destDir: Path, clash: Clash = Clash.KEEP_BOTH, move: Boolean = false): Plan {
        require(sources.isNotEmpty())
        val dest = policy.checkFolder(destDir)

        val checked = sources.map { policy.checkItem(it) }
        for (s in checked) policy.checkNotInto(s, dest)
        if (move) for (s in checked) if (s.parent == dest) throw PolicyException("Already in this folder")

        // The same item cannot be listed twice.
        if (checked.map { it.toString() }.toSet().size != checked.size) {
            throw PolicyException("Same item twice")
        }

        val steps = ArrayList<StepRecord>()
        val skipped = ArrayList<String>()

        // Lower-cased names this plan has already claimed in dest. Without it, two sources whose
        // names each resolve clean against the disk could both claim the same name.
        val claimed = HashSet<String>()
        // Indices of the COPY_FILE steps and the source folders expanded so far.
        val copied = ArrayList<Int>()
        val dirs = ArrayList<Path>()

        fun taken(name: String): Boolean =
            claimed.contains(name.lowercase()) || Files.exists(dest.resolve(name), LinkOption.NOFOLLOW_LINKS)

        // Appends a step at its own index and returns that index.
        fun add(step: StepRecord): Int {
            steps.add(step.copy(index = steps.size))
            // The step is appended before the check, so the limit trips on step 200,001, while the
            // tree is still being walked.
            if (steps.size > MAX_STEPS) throw FilesException("Too many files")
            return steps.size - 1
        }

        fun expand(from: Path, to: Path) {
            val st = Stat.of(from) ?: throw FilesException("Not found")
            // A symlink found mid-tree isn't carried.
            if (st.isLink) {
                skipped.add(from.toString())
                return
            }
            if (st.isFile) {
                copied.add(
                    add(
                        StepRecord(
                            index = 0, kind = StepKind.COPY_FILE,
                            src = from.toString(), dest = to.toString(),
                            size = st.size, srcModified = st.modified,
                        ),
                    ),
                )
                return
            }
            if (st.isDir) {
                // MKDIR comes before its children, so the folder exists before anything is copied
                // into it.
                add(StepRecord(index = 0, kind = StepKind.MKDIR, src = from.toString(), dest = to.toString()))
                dirs.add(from)
                // The whole listing is read and the stream closed before recursing, so deep trees
                // don't hold one open stream per level.
                val children = Files.newDirectoryStream(from).use { it.toList() }
                // Sorting by name keeps the plan order the same for the same tree.
                for (child in children.sortedBy { it.fileName.toString() }) {
                    expand(child, to.resolve(child.fileName.toString()))
                }
                return
            }
            // Neither file, folder nor link: left out.
            skipped.add(from.toString())
        }

        for (src in checked) {
            val attrs = Stat.of(src) ?: throw FilesException("Not found")
            var name = src.fileName.toString()

            if (taken(name)) {
                when (clash) {
                    // A skipped source goes into the not-carried list and claims no name.
                    Clash.SKIP -> { skipped.add(src.toString()); continue }
                    // The new name must be free on disk and also unclaimed by any earlier source
                    // in this plan.
                    Clash.KEEP_BOTH -> name = ConflictPolicy.keepBothName(name, attrs.isDir) { taken(it) }
                    Clash.REPLACE -> {
                        val target = dest.resolve(name)
                        val targetAttrs = Stat.of(target) ?: throw FilesException("Not found")
                        if (!ConflictPolicy.canReplace(
                                checked.size,
                                attrs.isDir || attrs.isLink,
                                targetAttrs.isDir || targetAttrs.isLink,
                            )
                        ) {
                            throw PolicyException("Replace is for one file only")
                        }
                        // Without this, copying an item onto itself in its own folder would trash
                        // it.
                        if (target == src) throw PolicyException("Same file")
                        // Replace keeps the old one recoverable. It is not deleted here.
                        val root = policy.rootOf(target)!!
                        // The TRASH step stays ahead of this source's copy steps in the final
                        // order, so the old item is moved aside before the new one lands on its
                        // name.
                        add(
                            StepRecord(
                                index = 0,
                                kind = StepKind.TRASH,
                                src = target.toString(), dest = root.toString(),
                                extra = LocalTrash(root).newId(),
                            ),
                        )
                    }
                }
            }
            // The name is claimed before the rename and symlink branches, so it stays reserved
            // even when the source is renamed or left out.
            claimed.add(name.lowercase())

            val to = dest.resolve(name)

            // A move within one volume is a rename, not a copy-and-delete.
            if (move && policy.sameVolume(src, dest)) {
                add(
                    StepRecord(
                        index = 0, kind = StepKind.RENAME,
                        src = src.toString(), dest = to.toString(),
                        size = attrs.size, srcModified = attrs.modified,
                    ),
                )
                continue
            }

            // A symlink is not followed; it is reported as skipped.
            if (attrs.isLink) {
                skipped.add(src.toString())
                continue
            }

            // Where this source's copies and folders start in the shared lists.
            val dirMark = dirs.size
            val delMark = copied.size

            expand(src, to)

            if (move) {
                // Copy and delete read the same listing, so they agree by construction:
                // every file copied gets a delete step, everything else stays.
                for (i in copied.subList(delMark, copied.size)) {
                    val f = steps[i]
                    add(StepRecord(index = 0, kind = StepKind.DELETE_SOURCE, src = f.src, dest = f.dest, size = f.size, link = i))
                }
                // Deepest first, so each rmdir finds nothing left inside. A folder holding a
                // left-out entry stays.
                for (d in dirs.subList(dirMark, dirs.size).filter { d -> skipped.none { Paths.get(it).startsWith(d) } }.sortedByDescending { it.nameCount }) {
                    add(StepRecord(index = 0, kind = StepKind.RMDIR_SOURCE, src = d.toString()))
                }
            }
        }

        // Source cleanup runs after every other step; links follow their steps to the new positions.
        val ordered = steps.filter { it.kind != StepKind.DELETE_SOURCE && it.kind != StepKind.RMDIR_SOURCE } +
            steps.filter { it.kind == StepKind.DELETE_SOURCE || it.kind == StepKind.RMDIR_SOURCE }
        val remap = ordered.withIndex().associate { (i, s) -> s.index to i }
        // Each step's index still equals its position before this reorder, so remap turns an old
        // position into a new one. A DELETE_SOURCE that pointed at old step 3 ends up pointing at
        // wherever that COPY_FILE now sits; -1 means no link.
        val reindexed = ordered.mapIndexed { i, s -> s.copy(index = i, link = s.link.takeIf { it >= 0 }?.let(remap::getValue) ?: -1) }

        val total = reindexed.filter { it.kind == StepKind.COPY_FILE }.sumOf { it.size }
        // Only COPY_FILE sizes count, so a move made entirely of renames, or of empty folders,
        // never asks for free space.
        if (total > 0L) {
            val free = space.usable(dest)
            // Keeps 32 MiB free on the destination.
            if (free - LocalFileOps.RESERVE < total) {
                throw NoSpaceException("Not enough space: needs ${Sizes.format(total)}, ${Sizes.format(maxOf(0L, free))} free")
            }
        }

        val verb = if (move) "Move" else "Copy"
        val what = if (checked.size == 1) checked[0].fileName.toString() else Sizes.items(checked.size)
        val job = JobRecord(
            kind = if (move) JobKind.MOVE else JobKind.COPY,
            title = "$verb $what to ${dest.fileName ?: dest}",
            sources = checked.map { it.toString() },
            destDir = dest.toString(),
            clash = clash,
            totalBytes = total,
        )
        return Plan(job, reindexed, skipped)
    }

    /** Plans extracting [zip] into a new folder in [destDir], named after the archive. */
    fun extract(zip: Path, destDir: Path, limits: ArchiveLimits = ArchiveLimits()): Plan {
        val src = policy.checkItem(zip)
        val dest = policy.checkFolder(destDir)

        val total = SafeZipReader(src, limits).use { it.totalBytes }
        val free = space.usable(dest)
        // Keeps 32 MiB free on the destination.
        if (free - LocalFileOps.RESERVE < total) {
            throw NoSpaceException("Not enough space: needs ${Sizes.format(total)}, ${Sizes.format(maxOf(0L, free))} free")
        }

        // The folder is named after the archive, so a second extract says so instead of
        // collapsing onto the first one.
        val base = ConflictPolicy.split(src.fileName.toString(), false).first
        val name = ConflictPolicy.keepBothName(base, true) { Files.exists(dest.resolve(it), LinkOption.NOFOLLOW_LINKS) }

        val step = StepRecord(
            index = 0,
            kind = StepKind.EXTRACT,
            src = src.toString(),
            dest = dest.resolve(name).toString(),
            size = total,
        )
        val job = JobRecord(
            kind = JobKind.EXTRACT,
            title = "Extract ${src.fileName}",
            sources = listOf(src.toString()),
            destDir = dest.toString(),
            totalBytes = total,
        )
        return Plan(job, listOf(step), emptyList())
    }

    /** Packs [sources] into a single new `.zip` called [name] in [destDir]. */
    fun compress(sources: List<Path>, destDir: Path, name: String): Plan {
        val src = sources.map(policy::checkItem)
        val dest = policy.checkFolder(destDir)

        PathPolicy.nameProblem(name)?.let { throw PolicyException(it) }
        // The suffix check ignores case, so "a.ZIP" is kept as is and "a" becomes "a.zip".
        val file = if (!name.lowercase().endsWith(".zip")) "$name.zip" else name
        val out = ConflictPolicy.keepBothName(file, false) { Files.exists(dest.resolve(it), LinkOption.NOFOLLOW_LINKS) }

        // Count what goes in.
        val total = src.sumOf { p ->
            if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) Tree.size(p) else Stat.of(p)?.size ?: 0L
        }
        val free = space.usable(dest)
        // Keeps 32 MiB free on the destination.
        if (free - LocalFileOps.RESERVE < total) {
            throw NoSpaceException("Not enough space: needs ${Sizes.format(total)}, ${Sizes.format(maxOf(0L, free))} free")
        }

        // This step has no src; the sources are carried in the job record.
        val step = StepRecord(
            index = 0,
            kind = StepKind.COMPRESS,
            dest = dest.resolve(out).toString(),
            size = total,
        )
        val job = JobRecord(
            kind = JobKind.COMPRESS,
            title = "Compress to $out",
            sources = src.map { it.toString() },
            destDir = dest.toString(),
            totalBytes = total,
        )
        return Plan(job, listOf(step), emptyList())
    }

    /** Plans the move of [sources] to Trash, one step per item. */
    fun trash(sources: List<Path>): Plan {
        val checked = sources.map { policy.checkItem(it) }
        val steps = checked.mapIndexed { i, p ->
            val root = policy.rootOf(p)!!
            StepRecord(index = i, kind = StepKind.TRASH, src = p.toString(), dest = root.toString(), extra = LocalTrash(root).newId(), size = Stat.of(p)?.size ?: 0L)
        }
        val what = if (checked.size == 1) checked[0].fileName.toString() else Sizes.items(checked.size)
        val job = JobRecord(
            kind = JobKind.TRASH,
            title = "Move $what to Trash",
            sources = checked.map { it.toString() },
        )
        return Plan(job, steps, emptyList())
    }

    /** Plans restoring the trash entries [ids] on the volume at [volumeRoot]. */
    fun restore(volumeRoot: Path, ids: List<String>): Plan {
        val root = policy.checkFolder(volumeRoot)
        // The ids are not checked here; an empty list yields a job with no steps.
        val steps = ids.mapIndexed { i, id -> StepRecord(index = i, kind = StepKind.RESTORE, src = root.toString(), extra = id) }
        return Plan(JobRecord(kind = JobKind.RESTORE, title = "Restore ${Sizes.items(ids.size)}"), steps, emptyList())
    }

    /** Plans deleting the trash entries [ids] on the volume at [volumeRoot] for good. */
    fun deleteForever(volumeRoot: Path, ids: List<String>): Plan {
        val root = policy.checkFolder(volumeRoot)
        val steps = ids.mapIndexed { i, id -> StepRecord(index = i, kind = StepKind.DELETE_FOREVER, src = root.toString(), extra = id) }
        return Plan(JobRecord(kind = JobKind.DELETE, title = "Delete ${Sizes.items(ids.size)} forever"), steps, emptyList())
    }

    companion object {
        /** The most steps one plan may record. */
        const val MAX_STEPS = 200_000
    }
}
