/*
 * Runs LocalFileOps on plans from OperationPlanner in a temporary storage root and card, with one
 * in-memory Journal shared by every test step. Fault hooks stop a run at a chosen point and stage:
 * Crash escapes run the way a dying process would, while an IOException becomes a settled result.
 * Each test starts a plan, runs it, and after a crash calls markInterrupted before Recovery
 * inspects, resumes, keeps or removes the job. Results are checked as trees of relative paths
 * mapped to content hashes, so a half file, a stray part file or a second copy changes the map.
 */
package com.dorlarex.files.core

import com.dorlarex.files.core.Point.AFTER
import com.dorlarex.files.core.Point.BEFORE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND

class LocalFileOpsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val root: Path by lazy { tmp.newFolder("storage").toPath() }
    private val card: Path by lazy { tmp.newFolder("card").toPath() }
    private val policy by lazy { PathPolicy(listOf(root, card)) }
    private val planner by lazy { OperationPlanner(policy, SpaceProbe.REAL) }
    /**
     * Every LocalFileOps built in a test writes to this same journal, so jobs from earlier loop
     * cases stay in it.
     */
    private val journal = Journal(MemoryJournalStore())

    /**
     * An unchecked exception that is not an IOException, so it leaves run unhandled and the job is
     * left as it stood.
     */
    class Crash : RuntimeException("process died")

    /** A hook that runs [act] the [hit]-th time [point] [stage] is reached. */
    private fun at(point: Point, stage: Stage, hit: Int = 1, act: (Path?) -> Unit): FaultHook {
        // Each hook has its own counter that counts only matching point and stage reaches, so it
        // fires once. For example, with hit 3 on PUBLISH, a.txt and c.txt pass and only sub/b.bin
        // is hit. Later reaches push n past hit, so a rerun of the same job goes through.
        var n = 0
        return FaultHook { p, s, path -> if (p == point && s == stage && ++n == hit) act(path) }
    }

    /**
     * The space probe defaults to the real one; a test passes a lambda to fake a full disk.
     */
    private fun ops(fault: FaultHook = FaultHook.NONE, space: SpaceProbe = SpaceProbe.REAL) =
        LocalFileOps(policy, journal, fault, space)

    private fun dir(name: String): Path = Files.createDirectories(root.resolve(name))

    /** Plan order: MKDIR album, COPY a.txt, COPY c.txt, MKDIR sub, COPY sub/b.bin (600 kB: three chunks). */
    private fun album(name: String = "album"): Path {
        // Creating "name/sub" makes both folders at once; parent gives back the album folder
        // itself.
        val d = Files.createDirectories(root.resolve("$name/sub")).parent
        Files.write(d.resolve("a.txt"), "alpha".toByteArray())
        Files.write(d.resolve("c.txt"), "gamma".toByteArray())
        // 600,000 bytes, which the album doc above gives as three chunks, so a chunk hook can land
        // partway through one file.
        Files.write(d.resolve("sub/b.bin"), ByteArray(600_000) { (it % 251).toByte() })
        return d
    }

    /** Every entry below [d] with its content hash, so a half file, a part file or a duplicate shows. */
    private fun tree(d: Path): Map<String, String> = Files.walk(d).use { it.toList() }.filter { it != d }
        .associate { d.relativize(it).toString() to if (Files.isDirectory(it)) "/" else Hash.of(it).first }

    /**
     * Decodes with the platform default charset, which is enough for the ASCII contents written
     * here.
     */
    private fun text(p: Path) = String(Files.readAllBytes(p))

    /** Each fault point a copy passes, with the hit that lands on sub/ or sub/b.bin. */
    private val copyPoints = listOf(Stage.MKDIR to 2, Stage.COPY_OPEN to 3, Stage.COPY_CHUNK to 4, Stage.COPY_FLUSH to 3, Stage.COPY_VERIFY to 3, Stage.PUBLISH to 3)
        .flatMap { (s, hit) -> Point.values().map { Triple(it, s, hit) } }
        .filter { (p, s) -> !(p == AFTER && s == Stage.COPY_OPEN) && !(p == BEFORE && s == Stage.COPY_CHUNK) }

    @Test fun aCrashAtAnyPointOfACopyIsInspectedThenResumedToAnExactCopy() {
        val src = album()
        // Each case gets its own destination folder under "to", while every case copies the same
        // source album.
        for ((point, stage, hit) in copyPoints) {
            val case = "$point $stage"
            val dest = dir("to/$point-$stage")
            // A new LocalFileOps per case, so the hook counter starts at zero each time.
            val ops = ops(at(point, stage, hit) { throw Crash() })
            val id = ops.start(planner.copy(listOf(src), dest))
            assertThrows(case, Crash::class.java) { ops.run(id) }
            // Crash bypasses the result step, so the journal still holds RUNNING, as it would
            // after the process died.
            assertEquals(case, JobState.RUNNING, journal.job(id).state)
            // Only this job is listed, since each earlier case was resumed to DONE before the next
            // one started.
            assertEquals(case, listOf(id), journal.markInterrupted().map { it.id })
            val landed = point == AFTER && stage == Stage.PUBLISH
            val report = Recovery(policy, ops).inspect(id)
            // Published counts files: with a.txt and c.txt already in place, a crash after the
            // third publish makes it 3.
            assertEquals(case, if (landed) 3 else 2, report.published)
            // A part file exists only once b.bin's data has begun: a crash at the sub MKDIR or at
            // COPY_OPEN, or after the publish, leaves none.
            assertEquals(case, if (landed || stage == Stage.MKDIR || stage == Stage.COPY_OPEN) 0 else 1, report.partialFiles)
            assertTrue(case, report.canResume && report.canKeep && report.canRemove)
            val done = Recovery(policy, ops).resume(id)
            assertEquals(case, JobState.DONE, done.state)
            assertEquals(case, "Copied 1 item", done.message)
            assertEquals(case, tree(src), tree(dest.resolve("album")))
            // Resume finishes inside the same album folder instead of making a second one beside
            // it.
            assertEquals(case, listOf("album"), dest.toFile().list()!!.toList())
        }
    }

    @Test fun aFailedStepStopsTheCopyCleanlyAndARerunFinishesIt() {
        val src = album()
        for ((point, stage, hit) in copyPoints) {
            val case = "$point $stage"
            val dest = dir("to/$point-$stage")
            val ops = ops(at(point, stage, hit) { throw IOException("disk fell off") })
            val id = ops.start(planner.copy(listOf(src), dest))
            val first = ops.run(id)
            // An error raised after the effect landed is settled from disk, not reported.
            val proven = point == AFTER && (stage == Stage.MKDIR || stage == Stage.PUBLISH)
            assertEquals(case, if (proven) JobState.DONE else JobState.FAILED, first.state)
            if (!proven) {
                assertEquals(case, "Could not finish", first.message)
                // The key "album/sub" has no trailing slash, so this only rules out entries inside
                // sub, such as a half b.bin or a part file.
                assertTrue(case, tree(dest).keys.none { "sub/" in it })
                // The same job id runs again; the hook's hit has passed, so nothing throws this
                // time.
                assertEquals(case, JobState.DONE, ops.run(id).state)
            }
            assertEquals(case, tree(src), tree(dest.resolve("album")))
        }
    }

    @Test fun keepOrRemoveAPartialCopyTouchesOnlyWhatTheJobOwns() {
        val src = album()
        val before = tree(src)
        val keepTo = dir("keep")
        // The crash comes just before b.bin is published, so a.txt and c.txt are in place and
        // b.bin is still staged.
        var ops = ops(at(BEFORE, Stage.PUBLISH, 3) { throw Crash() })
        val k = ops.start(planner.copy(listOf(src), keepTo))
        assertThrows(Crash::class.java) { ops.run(k) }
        journal.markInterrupted()
        // Stands for another writer taking b.bin's name after the crash.
        Files.write(keepTo.resolve("album/sub/b.bin"), "mine".toByteArray()) // the name got taken meanwhile
        assertEquals("Kept partial copy", Recovery(policy, ops).keepPartial(k).message)
        assertEquals(JobState.CLOSED, journal.job(k).state)
        // Keeping publishes the staged copy under a keep-both name and leaves the newer file
        // untouched.
        assertEquals(setOf("b.bin", "b (2).bin"), keepTo.resolve("album/sub").toFile().list()!!.toSet())
        assertEquals("mine", text(keepTo.resolve("album/sub/b.bin")))
        assertEquals(before["sub/b.bin"], Hash.of(keepTo.resolve("album/sub/b (2).bin")).first)

        val removeFrom = dir("remove")
        ops = ops(at(BEFORE, Stage.PUBLISH, 3) { throw Crash() })
        val r = ops.start(planner.copy(listOf(src), removeFrom))
        assertThrows(Crash::class.java) { ops.run(r) }
        journal.markInterrupted()
        // A file the job published is edited after the crash; removePartial must leave it.
        Files.write(removeFrom.resolve("album/c.txt"), "edited".toByteArray())
        assertEquals("Removed partial copy; 1 kept", Recovery(policy, ops).removePartial(r).message)
        assertEquals(JobState.CLOSED, journal.job(r).state)
        // a.txt and sub with its file are removed, and only the edited c.txt is left in the album.
        assertEquals(mapOf("c.txt" to Hash.of("edited".byteInputStream()).first), tree(removeFrom.resolve("album")))
        assertEquals(before, tree(src))
    }

    @Test fun aMoveRemovesAnOriginalOnlyOnceItsCopyIsProven() {
        // The copy changes between publish and delete: that original stays, the others go.
        val src = album()
        // Appends to the first published file, a.txt, after it lands, so its copy no longer
        // matches the source.
        var ops = ops(at(AFTER, Stage.PUBLISH, 1) { Files.write(it!!, "!".toByteArray(), APPEND) })
        val moved = ops.run(ops.start(planner.copy(listOf(src), card, move = true)))
        assertEquals(JobState.PARTIAL, moved.state)
        assertEquals("Copied; original remains", moved.message)
        // c.txt and sub went after their copies were proven; a.txt stays because its copy changed.
        assertEquals(listOf("a.txt"), src.toFile().list()!!.toList())
        assertEquals("alpha", text(src.resolve("a.txt")))
        assertEquals("alpha!", text(card.resolve("album/a.txt")))

        // Interrupted before the delete; the copy is then rewritten to the same size and time.
        val src2 = album("album2")
        // The crash comes before the first original is deleted, so all three copies are published
        // and no source is removed.
        ops = ops(at(BEFORE, Stage.DELETE_SOURCE, 1) { throw Crash() })
        val id = ops.start(planner.copy(listOf(src2), card, move = true))
        assertThrows(Crash::class.java) { ops.run(id) }
        journal.markInterrupted()
        val copy = card.resolve("album2/a.txt")
        val time = Files.getLastModifiedTime(copy)
        // "ALPHA" is the same length as "alpha", and the old time is put back, so only the content
        // differs.
        Files.write(copy, "ALPHA".toByteArray())
        Files.setLastModifiedTime(copy, time)
        val report = Recovery(policy, ops).inspect(id)
        assertEquals(3, report.published)
        assertEquals(3, report.sourcesLeft)
        val resumed = Recovery(policy, ops).resume(id)
        assertEquals(JobState.PARTIAL, resumed.state)
        assertEquals("alpha", text(src2.resolve("a.txt"))) // the recovered job hashed again
        assertEquals(listOf("a.txt"), src2.toFile().list()!!.toList())
        assertTrue(journal.steps(id).any { it.kind == StepKind.DELETE_SOURCE && it.error == "Copy changed; original kept" })
    }

    @Test fun trashRestoreAndDeleteGoOnPastAFailedItemButACopyStops() {
        val f = "abcdxy".map { c -> root.resolve("$c.txt").also { Files.write(it, "$c".toByteArray()) } }
        val dest = dir("dest")
        var ops = ops()
        // Copies e.txt and f.txt; e.txt is deleted after planning but before the run.
        val copy = ops.start(planner.copy(f.subList(4, 6), dest))
        Files.delete(f[4])
        val failed = ops.run(copy)
        assertEquals(JobState.FAILED, failed.state)
        assertEquals("Source missing", failed.message)
        // The copy stops at the missing first item, so f.txt is not copied either.
        assertEquals(0, dest.toFile().list()!!.size)

        val trash = ops.start(planner.trash(f.subList(0, 4)))
        // b.txt vanishes before the trash run; the other three are still trashed.
        Files.delete(f[1])
        val t = ops.run(trash)
        assertEquals(JobState.PARTIAL, t.state)
        assertEquals("1 not done: Not found", t.message)
        val ids = LocalTrash(root).list().associate { it.name to it.id }
        assertEquals(setOf("a.txt", "c.txt", "d.txt"), ids.keys)
        assertFalse(Files.exists(f[0]) || Files.exists(f[2]) || Files.exists(f[3]))

        // "1-gone" is an id with no entry in the trash, so it fails while a.txt comes back.
        val back = ops.run(ops.start(planner.restore(root, listOf(ids.getValue("a.txt"), "1-gone"))))
        assertEquals(JobState.PARTIAL, back.state)
        assertEquals("1 not done: Not in Trash", back.message)
        assertEquals("a", text(f[0]))

        // The IOException hits the first DELETE_FOREVER, the one for c.txt, so c.txt stays in the
        // trash and d.txt is deleted.
        ops = ops(at(BEFORE, Stage.DELETE_FOREVER, 1) { throw IOException("busy") })
        val gone = ops.run(ops.start(planner.deleteForever(root, listOf(ids.getValue("c.txt"), ids.getValue("d.txt")))))
        assertEquals(JobState.PARTIAL, gone.state)
        assertEquals("1 not done: Could not finish", gone.message)
        assertEquals(listOf("c.txt"), LocalTrash(root).list().map { it.name })
    }

    @Test fun aChangedSourceNoSpaceOrCancelStopTheCopyWithoutHalfFiles() {
        val log = root.resolve("log.txt").also { Files.write(it, "one".toByteArray()) }
        val d1 = dir("d1")
        // The source grows after its first chunk is copied, so the copy fails and leaves nothing
        // in d1.
        var ops = ops(at(AFTER, Stage.COPY_CHUNK) { Files.write(log, "two".toByteArray(), APPEND) })
        val changed = ops.run(ops.start(planner.copy(listOf(log), d1)))
        assertEquals(JobState.FAILED, changed.state)
        assertEquals("Source changed while copying", changed.message)
        assertEquals(0, d1.toFile().list()!!.size)

        val src = album()
        val d2 = dir("d2")
        // The planner refuses with this probe returning 32 MiB (32L shl 20); the message starts
        // with the size the album needs.
        val need = assertThrows(NoSpaceException::class.java) { OperationPlanner(policy) { 32L shl 20 }.copy(listOf(src), d2) }
        assertTrue(need.message, need.message!!.startsWith("Not enough space: needs 600 kB"))
        ops = ops(space = { 0L })
        val full = ops.run(ops.start(planner.copy(listOf(src), d2)))
        assertEquals(JobState.FAILED, full.state)
        assertEquals("Not enough space", full.message)
        // Only the album folder was made before the space check stopped the copy.
        assertEquals(mapOf("album" to "/"), tree(d2))

        // Cancelled inside sub/b.bin: the two finished files stay, no part file is left, and it can go on.
        val d3 = dir("d3")
        val cancel = CancelToken()
        // The fourth COPY_CHUNK reach cancels the token; the run stops while copying sub/b.bin,
        // once a.txt and c.txt are done.
        ops = ops(at(AFTER, Stage.COPY_CHUNK, 4) { cancel.cancel() })
        val id = ops.start(planner.copy(listOf(src), d3))
        val stopped = ops.run(id, cancel)
        assertEquals(JobState.CANCELLED, stopped.state)
        assertEquals("Cancelled; 2 of 3 files copied", stopped.message)
        assertEquals(setOf("album", "album/a.txt", "album/c.txt", "album/sub"), tree(d3).keys)
        assertEquals(JobState.DONE, Recovery(policy, ops).resume(id).state)
        assertEquals(tree(src), tree(d3.resolve("album")))
    }

    @Test fun compressAndExtractRoundTripThroughStagingWithKeepBothNames() {
        val src = album()
        // A link leading outside storage; the zip entry list below shows it was left out.
        Files.createSymbolicLink(src.resolve("link"), tmp.newFolder("outside").toPath())
        var ops = ops()
        assertEquals("Compressed", ops.run(ops.start(planner.compress(listOf(src), root, "album"))).message)
        val zip = root.resolve("album.zip")
        val names = SafeZipReader(zip).use { r -> r.entries.map { it.name } }
        assertEquals(listOf("album/", "album/a.txt", "album/c.txt", "album/sub/", "album/sub/b.bin"), names)

        // Crashing right after each publish must not make a second archive or folder on resume.
        for (plan in listOf(planner.compress(listOf(src), root, "album"), planner.extract(zip, root))) {
            // No hit is given, so each run crashes right after its first publish.
            ops = ops(at(AFTER, Stage.PUBLISH) { throw Crash() })
            val id = ops.start(plan)
            assertThrows(Crash::class.java) { ops.run(id) }
            journal.markInterrupted()
            assertEquals(JobState.DONE, Recovery(policy, ops).resume(id).state)
        }
        // One keep-both archive and one keep-both folder: resuming after a crash never publishes a
        // second copy.
        assertEquals(setOf("album", "album.zip", "album (2).zip", "album (2)"), root.toFile().list()!!.toSet())
        assertEquals(tree(src) - "link", tree(root.resolve("album (2)/album")))
        assertEquals(names, SafeZipReader(root.resolve("album (2).zip")).use { r -> r.entries.map { it.name } })
    }
}
