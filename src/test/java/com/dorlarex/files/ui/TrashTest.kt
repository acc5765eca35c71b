package com.dorlarex.files.ui

import com.dorlarex.files.UiTest
import com.dorlarex.files.core.LocalTrash
import com.dorlarex.files.core.Sizes
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrashTest : UiTest() {
    /** Writes [path] under [vol] and puts it in that volume's Trash at time [at]. */
    private fun trashed(vol: File, path: String, at: Long, text: String = "x") = File(vol, path).let {
        it.parentFile.mkdirs(); it.writeText(text)
        LocalTrash(vol.toPath(), clock = { at }).put(it.toPath(), "Trash")
    }
    private fun openTrash(): FilesActivity = start().apply { tap("Trash") }

    /** Job 13: Move to Trash from the item sheet takes the file off the folder into the volume's Trash. */
    @Test fun moveToTrash() {
        File(root, "Docs").mkdir(); File(root, "Docs/a.txt").writeText("a")
        val a = start()
        a.tap("Internal storage"); a.tap("Docs"); a.tap("a.txt", long = true); a.tap("Move to Trash"); ran(a)
        assertFalse(File(root, "Docs/a.txt").exists())
        val e = LocalTrash(root.toPath()).list().single()
        assertEquals(listOf("Docs/a.txt", "Trash", "a"), listOf(e.originalPath, e.operation, File(root, ".dorlarex-trash/files/${e.id}").readText()))
        a.back(); Host.until { Host.rows(a) == listOf("This folder is empty | New folder") }
    }

    /** Job 26: Trash lists every volume's items, newest first, with where each came from. */
    @Test fun listAcrossVolumes() {
        val sd = sdCard()
        trashed(root, "Docs/a.txt", 1000); trashed(sd, "Music/b.txt", 3000); trashed(root, "c.txt", 2000)
        val a = openTrash()
        assertEquals(listOf("b.txt | From SD card/Music", "c.txt | From Internal storage", "a.txt | From Internal storage/Docs"),
            Host.rows(a).map { it.substringBefore(", ") })
    }

    /** Job 27: Restore puts the item back where it was, beside a newer file of that name. */
    @Test fun restore() {
        trashed(root, "Docs/a.txt", 1000, "old")
        File(root, "Docs/a.txt").writeText("new")
        val a = openTrash()
        a.tap("a.txt"); a.tap("Restore"); ran(a)
        assertEquals("old", File(root, "Docs/a (2).txt").readText())
        assertEquals("new", File(root, "Docs/a.txt").readText())
        assertEquals(emptyList<Any>(), LocalTrash(root.toPath()).list())
    }

    /** Job 28: Delete forever takes one item after a confirm; Empty trash takes the rest on every volume. */
    @Test fun deleteForeverAndEmpty() {
        val sd = sdCard()
        val gone = trashed(root, "a.txt", 3000); trashed(root, "b.txt", 2000); trashed(sd, "c.txt", 1000)
        val a = openTrash()
        a.tap("a.txt"); a.tap("Delete forever"); a.tap("Delete"); ran(a)
        assertFalse(File(root, ".dorlarex-trash/files/${gone.id}").exists() || File(root, ".dorlarex-trash/info/${gone.id}.info").exists())
        a.back(); Host.until { names(a) == listOf("b.txt", "c.txt") }
        a.tap("Empty trash (${Sizes.format(2)})"); a.tap("Empty trash")
        Host.until { LocalTrash(root.toPath()).list().isEmpty() && LocalTrash(sd.toPath()).list().isEmpty() }
        jobsDone()
        assertEquals(0, File(sd, ".dorlarex-trash/files").list()!!.size + File(sd, ".dorlarex-trash/info").list()!!.size)
        a.back()
        assertTrue(a.page() is TrashPage)
        Host.until { Host.rows(a) == listOf("Trash is empty") }
    }
}
