/*
 * Checks the planning layer without running any plan: keep-both naming in ConflictPolicy, the
 * steps OperationPlanner builds for clashes, moves and free space, and LocalTrash's put, restore
 * and reconcile. Every planner works over a temporary folder holding two volume roots, storage and
 * card. Its free-space callback returns a fixed number, so each test decides the outcome of the
 * space check. Assertions read step kinds, sources, destinations and link indexes off the Plan, so
 * the order of steps is part of what is checked.
 */
package com.dorlarex.files.core

import com.dorlarex.files.core.StepKind.COPY_FILE
import com.dorlarex.files.core.StepKind.DELETE_SOURCE
import com.dorlarex.files.core.StepKind.MKDIR
import com.dorlarex.files.core.StepKind.RENAME
import com.dorlarex.files.core.StepKind.RMDIR_SOURCE
import com.dorlarex.files.core.StepKind.TRASH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class PlannerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy because the rule makes its folder only when a test starts, so touching it while the
     * class is built would fail.
     */
    private val root by lazy { tmp.newFolder("storage").toPath() }
    private val card by lazy { tmp.newFolder("card").toPath() }
    /**
     * Both roots go to PathPolicy, so copying from storage to card crosses volumes. The default
     * free space is so large that the space check never refuses.
     */
    private fun planner(free: Long = Long.MAX_VALUE) = OperationPlanner(PathPolicy(listOf(root, card))) { free }
    /**
     * Each file holds its own relative path as text, so sizes differ by name. Parent folders are
     * made on the way.
     */
    private fun file(p: String): Path = root.resolve(p).also { Files.createDirectories(it.parent); Files.write(it, p.toByteArray()) }
    /**
     * Assumes every step has a dest; a step without one makes this throw.
     */
    private fun names(p: Plan) = p.steps.map { Paths.get(it.dest!!).fileName.toString() }

    /** Keep-both names: "(n)" before the suffix, counting on from an existing one, whole for folders and dotfiles, within 255 bytes. */
    @Test fun keepBothNames() {
        // "a.txt" and "a (2).txt" are both taken, so counting must pass over 2 to reach 3. "b
        // (7).txt" already has a counter, so it goes on to 8 rather than gaining a second one.
        val taken = setOf("a.txt", "a (2).txt", "b (7).txt", "x.tar.gz", ".vimrc", "v1.0")
        fun kb(n: String, dir: Boolean = false) = ConflictPolicy.keepBothName(n, dir) { it in taken }
        assertEquals(listOf("a (3).txt", "b (8).txt", "x (2).tar.gz", ".vimrc (2)", "v1.0 (2)", "free.txt"),
            listOf(kb("a.txt"), kb("b (7).txt"), kb("x.tar.gz"), kb(".vimrc"), kb("v1.0", dir = true), kb("free.txt")))
        // 251 + 4 = 255 bytes. Adding " (2)" needs 4 more, so the base is cut by 4 to 247 and the
        // result is again 255.
        val long = "a".repeat(251) + ".txt"
        assertEquals("a".repeat(247) + " (2).txt", ConflictPolicy.keepBothName(long, false) { it == long })
        // Each face is a surrogate pair taking 4 bytes in UTF-8: 62 × 4 + 4 = 252, and 4 more
        // would make 256. So one whole face is dropped, never half a pair, giving 61 × 4 + 8 =
        // 252.
        val faces = "\uD83D\uDE00".repeat(62) + ".txt"
        assertEquals("\uD83D\uDE00".repeat(61) + " (2).txt", ConflictPolicy.keepBothName(faces, false) { it == faces })
        // A leading dot stays in the base, a trailing dot gives no suffix, and the two-part suffix
        // is found whatever its case.
        assertEquals(listOf(".tar" to ".gz", "a." to "", "A" to ".TAR.GZ"), listOf(".tar.gz", "a.", "A.TAR.GZ").map { ConflictPolicy.split(it, false) })
    }

    /** Clash choices: Skip leaves the item out, Keep both takes free names (also between two sources), Replace trashes the old file first, for one file only. */
    @Test fun clashes() {
        // The old file sits in dest under the same name as both sources, so each source clashes.
        val a = file("src/a.txt"); val other = file("other/a.txt"); val old = file("dest/a.txt"); val dest = old.parent
        assertEquals(listOf("a.txt"), planner().clashes(listOf(a), dest))
        val skip = planner().copy(listOf(a), dest, Clash.SKIP)
        assertEquals(emptyList<StepRecord>() to listOf(a.toString()), skip.steps to skip.skipped)
        // Both sources are named a.txt; the second sees the name the first just took and goes on
        // to (3).
        assertEquals(listOf("a (2).txt", "a (3).txt"), names(planner().copy(listOf(a, other), dest, Clash.KEEP_BOTH)))
        val replace = planner().copy(listOf(a), dest, Clash.REPLACE)
        // Trash comes before the copy so the copy lands on a freed name. The copy then takes the
        // old file's path as its dest.
        assertEquals(listOf(TRASH to old.toString(), COPY_FILE to a.toString()), replace.steps.map { it.kind to it.src })
        assertEquals(listOf(root.toString(), old.toString()), replace.steps.map { it.dest })
        Files.createDirectories(root.resolve("dir/a.txt"))
        // Refused cases: two sources for Replace, a folder named like the file it would replace,
        // and the old file copied onto itself.
        for (bad in listOf(listOf(a, other), listOf(root.resolve("dir/a.txt")), listOf(old)))
            assertThrows(PolicyException::class.java) { planner().copy(bad, dest, Clash.REPLACE) }
    }

    /** A move within a volume is one rename; across volumes it copies, then removes each proven original, deepest folder last; never into itself. */
    @Test fun moves() {
        val album = file("album/a.txt").parent; file("album/sub/b.txt")
        // Zero free space still passes, since a rename within a volume adds no bytes.
        assertEquals(listOf(RENAME), planner(0).copy(listOf(album), Files.createDirectories(root.resolve("dest")), move = true).steps.map { it.kind })
        val across = planner().copy(listOf(album), card, move = true)
        // All copies come first, then the deletes, then the folder removals, so nothing is removed
        // before everything has a copy.
        assertEquals(listOf(MKDIR, COPY_FILE, MKDIR, COPY_FILE, DELETE_SOURCE, DELETE_SOURCE, RMDIR_SOURCE, RMDIR_SOURCE), across.steps.map { it.kind })
        // Each delete's link index points at the copy of the same source, the step that proves it
        // before it goes.
        for (d in across.steps.filter { it.kind == DELETE_SOURCE }) assertEquals(COPY_FILE to d.src, across.steps[d.link].let { it.kind to it.src })
        assertEquals(listOf("$album/sub", "$album"), across.steps.filter { it.kind == RMDIR_SOURCE }.map { it.src })
        // A left-out link stays, and so do the folders that hold it.
        Files.createSymbolicLink(Files.createDirectories(album.resolve("keep")).resolve("link"), card)
        assertEquals(listOf("$album/sub"), planner().copy(listOf(album), card, move = true).steps.filter { it.kind == RMDIR_SOURCE }.map { it.src })
        assertEquals("Can't put a folder into itself", assertThrows(PolicyException::class.java) { planner().copy(listOf(album), album.resolve("sub")) }.message)
        assertEquals("Already in this folder", assertThrows(PolicyException::class.java) { planner().copy(listOf(album.resolve("a.txt")), album, move = true) }.message)
    }

    /** 32 MiB must stay free after the bytes a copy adds. */
    @Test fun spaceCheck() {
        // setLength makes a 10 MiB file without writing its bytes.
        val big = root.resolve("big.bin").also { RandomAccessFile(it.toFile(), "rw").use { f -> f.setLength(10L shl 20) } }
        // 10 MiB plus the 32 MiB reserve is 42 MiB; one byte less is refused, and exactly 42 MiB
        // passes on the next line.
        assertThrows(NoSpaceException::class.java) { planner((42L shl 20) - 1).copy(listOf(big), card) }
        assertEquals(10L shl 20, planner(42L shl 20).copy(listOf(big), card).bytes)
    }

    /** Trash: a link goes in itself, not its target; a stored path leaving the volume restores at its top; reconcile drops orphan info. */
    @Test fun trashRules() {
        val trash = LocalTrash(root)
        val target = file("t.txt")
        // The link itself is moved, not followed: the target stays put and the trashed item is a
        // link.
        val link = trash.put(Files.createSymbolicLink(root.resolve("link"), target), "Trash")
        assertTrue(Files.exists(target) && Files.isSymbolicLink(trash.files.resolve(link.id)))
        val x = trash.put(file("Docs/x.txt"), "Trash")
        // Rewrites the info so the stored path climbs above the volume; restore then places the
        // file at the volume top.
        Files.write(trash.info.resolve("${x.id}.info"), TrashManifest.format(x.copy(originalPath = "../../x.txt")).toByteArray())
        assertEquals(root.resolve("x.txt"), trash.restore(x.id))
        // An info with no file behind it and a half-written temp file. Reconcile drops both, and
        // x's info is already gone after its restore, so only the link's info remains.
        for (n in listOf("1-gone.info", "2-half.info.tmp")) Files.write(trash.info.resolve(n), byteArrayOf())
        trash.reconcile()
        assertEquals(listOf("${link.id}.info"), trash.info.toFile().list()!!.toList())
    }
}
