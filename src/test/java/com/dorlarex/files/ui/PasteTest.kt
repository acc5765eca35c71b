/*
 * UI tests for copy, move, compress and zip browsing. Each test writes files under root, drives
 * the activity with taps (pasteInto walks the item sheet, then the destination, then Paste here),
 * waits with ran(a) and checks the resulting files, inodes or zip entries on disk.
 */
package com.dorlarex.files.ui

import android.view.inputmethod.EditorInfo
import com.dorlarex.files.UiTest
import com.dorlarex.files.core.LocalTrash
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.tap
import com.dorlarex.files.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PasteTest : UiTest() {
    /**
     * Creates parent folders first and returns the File so the caller can chain on it.
     */
    private fun file(path: String, text: String = "x") = File(root, path).apply { parentFile.mkdirs(); writeText(text) }
    /**
     * Backs out until only the first page is left, so each navigation starts from home.
     */
    private fun home(a: FilesActivity) { while (a.pages().size > 1) a.back(); Host.settle() }
    /** Waits for the job the last action started to end. */
    private fun key(f: File) = Files.readAttributes(f.toPath(), "unix:ino")["ino"]

    /** Long-presses [name] in Docs, takes [action] from its sheet, then opens [to] and pastes. */
    private fun pasteInto(a: FilesActivity, name: String, action: String, vararg to: String) {
        // A long press opens the item's sheet; Copy or Move there puts the item on the clipboard.
        home(a); a.tap("Internal storage"); a.tap("Docs"); a.tap(name, long = true); a.tap(action)
        home(a)
        for (t in to) a.tap(t)
        // With an item on the clipboard, the destination page's title names the pending action.
        assertEquals(if (action == "Move") "Move to" else "Copy to", a.page().title)
        a.tap("Paste here")
    }

    /** Job 11: a clash asks; Keep both lands "a (2).txt", Replace puts the old file in Trash. */
    @Test fun copyAndPaste() {
        // Same name in source and destination forces the clash sheet.
        file("Docs/a.txt", "new"); file("Dest/a.txt", "old")
        val a = start()
        pasteInto(a, "a.txt", "Copy", "Internal storage", "Dest")
        assertTrue(Host.screen(a).contains("Sheet: Already here | This name is already in this folder:\na.txt | Skip | Replace | Keep both"))
        a.tap("Keep both"); ran(a)
        // Keep both puts " (2)" before the extension.
        assertEquals("new", File(root, "Dest/a (2).txt").readText())
        pasteInto(a, "a.txt", "Copy", "Internal storage", "Dest")
        // The first Replace answers the clash sheet; the second confirms it.
        a.tap("Replace"); a.tap("Replace"); ran(a)
        assertEquals("new", File(root, "Dest/a.txt").readText())
        // A new LocalTrash over root reads the volume's trash; single() requires just the replaced
        // file.
        val old = LocalTrash(root.toPath()).list().single()
        assertEquals("Dest/a.txt" to "Replace", old.originalPath to old.operation)
        // The trashed file keeps its old content under its entry id in the volume's trash folder.
        assertEquals("old", File(root, ".dorlarex-trash/files/${old.id}").readText())
    }

    /** Job 12: a move on one volume is a rename (same inode); to another volume it copies then removes. */
    @Test fun moveAndPaste() {
        // A second volume, so the later move crosses volumes.
        val sd = sdCard()
        File(root, "Dest").mkdirs()
        // The inode read through the "unix:ino" attribute; an equal inode after the move means a
        // rename, not a copy.
        val inode = key(file("Docs/a.txt", "A"))
        file("Docs/sub/b.txt", "B"); val bKey = key(File(root, "Docs/sub/b.txt"))
        val a = start()
        pasteInto(a, "a.txt", "Move", "Internal storage", "Dest")
        ran(a)
        assertEquals(inode, key(File(root, "Dest/a.txt")))
        assertFalse(File(root, "Docs/a.txt").exists())
        // Moves the whole folder to the other volume's root.
        pasteInto(a, "sub", "Move", "SD card")
        ran(a)
        assertEquals("B", File(sd, "sub/b.txt").readText())
        // A different inode shows the file was written anew on the SD card.
        assertNotEquals(bKey, key(File(sd, "sub/b.txt")))
        // The source folder is removed once the copy is done.
        assertFalse(File(root, "Docs/sub").exists())
    }

    /** Job 15: two selected items go into a new zip named in the sheet. */
    @Test fun compress() {
        file("Docs/a.txt"); file("Docs/b.txt")
        val a = start()
        a.tap("Internal storage"); a.tap("Docs"); a.tap("Select"); a.tap("a.txt"); a.tap("b.txt")
        a.tap("More"); a.tap("Compress")
        // Compress opens a name sheet offering a default archive name.
        val sheet = a.sheets.top as NameSheet
        assertEquals("Archive.zip", sheet.field.text.toString())
        // The typed name has no extension; the archive is still bundle.zip.
        sheet.field.setText("bundle"); sheet.field.onEditorAction(EditorInfo.IME_ACTION_DONE); ran(a)
        // Entries sit at the archive root under the items' own names.
        ZipFile(File(root, "Docs/bundle.zip")).use { z -> assertEquals(setOf("a.txt", "b.txt"), z.entries().toList().map { it.name }.toSet()) }
    }

    /** Job 16: a zip opens as a folder with breadcrumbs; Extract here makes a folder beside it. */
    @Test fun zipAsFolder() {
        File(root, "Docs").mkdirs()
        // "inner" and "INNER" differ only in case; the listing below shows one "inner" folder
        // holding both files.
        ZipOutputStream(File(root, "Docs/pack.zip").outputStream()).use { z ->
            for (n in listOf("inner/c.txt", "INNER/d.txt", "top.txt")) { z.putNextEntry(ZipEntry(n)); z.write(n.toByteArray()); z.closeEntry() }
        }
        val a = start()
        a.tap("Internal storage"); a.tap("Docs"); a.tap("pack.zip")
        assertEquals(listOf("inner", "top.txt"), names(a))
        a.tap("inner")
        assertEquals(listOf("c.txt", "d.txt"), names(a))
        // One breadcrumb view marks the current folder inside the archive.
        assertEquals(1, views(a.page().view) { it.contentDescription == "Here: inner" }.size)
        // Tapping the archive's breadcrumb returns to its root.
        a.tap("pack.zip")
        assertEquals("pack.zip", a.page().title)
        // Extract here makes a folder named after the archive without ".zip".
        a.tap("Extract here"); ran(a)
        // Each entry was written with its own name as content, so the text shows which entry
        // landed where.
        assertEquals("inner/c.txt", File(root, "Docs/pack/inner/c.txt").readText())
        assertEquals("top.txt", File(root, "Docs/pack/top.txt").readText())
    }
}
