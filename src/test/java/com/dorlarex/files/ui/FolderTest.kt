/*
 * Drives FilesActivity under Robolectric. Each test makes files under root, starts the app, taps
 * down to a folder by label and checks what the user would see. Host.rows and Host.texts read rows
 * and texts off views, views finds child views matching a test, and Host.settle runs pending work
 * after each tap or key so checks see the result. Disk state is checked after names are created or
 * changed. The last tests call Natural and Sizes directly.
 */
package com.dorlarex.files.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorlarex.files.UiTest
import com.dorlarex.files.core.Sizes
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.tap
import com.dorlarex.files.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FolderTest : UiTest() {
    /** Noon on Jan 2, 2020 (and [d] days later) in the local zone. */
    private fun day(d: Int = 0) = 1577966400000L - TimeZone.getDefault().getOffset(1577966400000L) + d * 86_400_000L

    private fun file(path: String, bytes: Int = 1, day: Int = 0) = File(root, path).apply {
        // The file holds that many zero bytes, so its size is exact. Its date is set last because
        // writing changes it.
        parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)); setLastModified(day(day))
    }

    /** Starts the app and taps down through storage to [path]. */
    private fun open(path: String): FilesActivity = start().apply {
        // Each part of the path is tapped by its label in turn.
        tap("Internal storage"); path.split('/').forEach { tap(it) }
    }

    /**
     * A missing view gives no texts instead of failing.
     */
    private fun texts(v: View?) = v?.let { Host.texts(it) } ?: emptyList()
    /**
     * The last "N of M" text is taken as the page line.
     */
    private fun pageOf(v: View) = Host.texts(v).last { it.matches(Regex("\\d+ of \\d+")) }

    /** Presses the sheet's button labelled [label] (its title may read the same). */
    private fun FilesActivity.press(label: String) {
        // single fails if no button or more than one button matches.
        views(sheets.top!!) { it.contentDescription == label && it.isClickable }.single().performClick(); Host.settle()
    }

    /**
     * Only the down event is sent; settle lets the list or preview react.
     */
    private fun FilesActivity.key(code: Int) { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); Host.settle() }

    /** Job 6: folders first in natural order, size and date per row, collapsed breadcrumbs, the empty view. */
    @Test fun browse() {
        // page2 is 1500 bytes and page10 is 1 byte; a holds b, which holds c, and z is empty.
        file("Docs/page10.txt"); file("Docs/page2.txt", 1500); File(root, "Docs/a/b/c").mkdirs(); File(root, "Docs/z").mkdir()
        // Making a/b/c changed a's time, so all children are dated again.
        File(root, "Docs").listFiles()!!.forEach { it.setLastModified(day()) }
        val a = open("Docs")
        // Folders come first, then files in natural order, so page2 precedes page10. 1500 bytes
        // reads 1.5 kB, and a single byte reads just 1.
        assertEquals(listOf("a | 1 item, Jan 2, 2020", "z | 0 items, Jan 2, 2020", "page2.txt | 1.5 kB, Jan 2, 2020",
            "page10.txt | 1, Jan 2, 2020"), Host.rows(a))
        a.tap("a"); a.tap("b"); a.tap("c")
        // Deep paths fold the middle levels into "...": Docs and a are hidden, and the current
        // folder is marked "Here:".
        assertEquals(listOf("Internal storage", "...", "b", "Here: c"),
            views(a.page().view) { it is TextView && it.contentDescription != null }.map { it.contentDescription })
        assertEquals(listOf("This folder is empty | New folder"), Host.rows(a))
        a.tap("...")
        // The "..." sheet lists the folded levels down to b.
        assertEquals(listOf("Path", "Internal storage", "Docs", "a", "b"), texts(a.sheets.top))
        a.tap("Docs")
        assertEquals("Docs", a.page().title)
    }

    /** Job 7: sort by size, date or type, up or down, folders kept first; filter by kind. */
    @Test fun sortAndFilter() {
        // Sizes 10, 3000, 500 and days 3, 1, 2 make each sort give a different order.
        file("S/a.png", 10, 3); file("S/b.txt", 3000, 1); file("S/c.epub", 500, 2); File(root, "S/z").mkdir()
        val a = open("S")
        assertEquals(listOf("z", "a.png", "b.txt", "c.epub"), names(a))
        a.tap("Sort and filter")
        // Smallest first gives 10, 500, 3000, and Down reverses it; folder z stays first
        // throughout.
        a.tap("Size"); assertEquals(listOf("z", "a.png", "c.epub", "b.txt"), names(a))
        a.tap("Down"); assertEquals(listOf("z", "b.txt", "c.epub", "a.png"), names(a))
        // Newest first here: days 3, 2, 1.
        a.tap("Date"); assertEquals(listOf("z", "a.png", "c.epub", "b.txt"), names(a))
        a.tap("Type"); assertEquals(listOf("z", "b.txt", "a.png", "c.epub"), names(a))
        a.tap("Books"); assertEquals(listOf("c.epub"), names(a))
        a.tap("Pictures"); assertEquals(listOf("a.png"), names(a))
        a.tap("Documents"); assertEquals(listOf("b.txt"), names(a))
        a.tap("Folders"); assertEquals(listOf("z"), names(a))
        // A filter with no matches shows a message row instead of an empty list.
        a.tap("Other"); assertEquals(listOf("Nothing of this type here"), Host.rows(a))
        a.tap("All"); assertEquals(4, names(a).size)
    }

    /** Job 8: select items or all, the action row, Back leaving selection, Copy starting a paste. */
    @Test fun select() {
        file("S/a.txt"); file("S/b.txt"); File(root, "S/d").mkdir()
        val a = open("S")
        a.tap("Select")
        assertEquals("Select", a.page().title)
        // Reads whether each of the four action buttons is enabled.
        fun enabled() = listOf("Copy", "Move", "Trash", "More").map { l -> views(a.actionRow) { it.contentDescription == l }.single().isEnabled }
        assertEquals(listOf(false, false, false, false), enabled())
        a.tap("a.txt")
        assertEquals("1 selected", a.page().title)
        assertEquals(listOf(true, true, true, true), enabled())
        a.tap("Select all")
        assertEquals("3 selected", a.page().title)
        a.tap("More")
        assertEquals("3 items", texts(a.sheets.top).first())
        // Back first closes the sheet, then leaves selection, after which the action row hides.
        a.onBackPressed()
        assertEquals("3 selected", a.page().title)
        a.onBackPressed()
        assertEquals("S", a.page().title)
        assertEquals(View.GONE, a.actionRow.visibility)
        // Copy leaves selection and turns the page into a place to paste.
        a.tap("Select"); a.tap("b.txt"); a.tap("Copy")
        assertEquals("Copy to", a.page().title)
        assertEquals(listOf("Cancel", "Paste here"), texts(a.actionRow))
    }

    /** Job 9: a bad or taken name shows its error in the sheet; a good one makes the folder. */
    @Test fun newFolder() {
        File(root, "N/Old").mkdirs()
        val a = open("N")
        a.tap("More"); a.tap("New folder")
        val sheet = a.sheets.top as NameSheet
        // The sheet stays open showing the error, so the same field is reused for the next try.
        sheet.field.setText("x/y"); a.tap("Create")
        assertTrue(texts(sheet).contains("Name can't have / \\ : * ? \" < > |"))
        sheet.field.setText("Old"); a.tap("Create")
        assertTrue(texts(sheet).contains("Name taken"))
        sheet.field.setText("Fresh"); a.tap("Create")
        // Success closes the sheet, and the list shows the new folder in sorted order.
        assertNull(a.sheets.top)
        assertTrue(File(root, "N/Fresh").isDirectory)
        assertEquals(listOf("Fresh", "Old"), names(a))
    }

    /** Job 10: rename selects the name without its extension and lands on disk. */
    @Test fun rename() {
        file("R/report.pdf")
        val a = open("R")
        a.tap("report.pdf", long = true); a.tap("Rename")
        val field = (a.sheets.top as NameSheet).field
        // Selection 0 to 6 covers "report", leaving ".pdf" out.
        assertEquals("report.pdf" to (0 to 6), field.text.toString() to (field.selectionStart to field.selectionEnd))
        // press, not tap, since the sheet's title also reads Rename.
        field.setText("summary.pdf"); a.press("Rename")
        assertFalse(File(root, "R/report.pdf").exists())
        assertTrue(File(root, "R/summary.pdf").isFile)
        assertEquals(listOf("summary.pdf"), names(a))
    }

    /** Job 18: turning Thumbnails on shows a picture's thumbnail in its row, and only there. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun thumbnails() {
        // Native graphics mode lets this 64×48 PNG be encoded and decoded for real.
        File(root, "P").mkdir(); file("P/note.txt")
        File(root, "P/cat.png").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val a = open("P")
        // Finds the row whose description starts with the name and a comma, then counts images in
        // it showing a bitmap.
        fun thumbs(name: String) = views(views(a.page().view) { it.contentDescription?.startsWith("$name,") == true }.single()) {
            (it as? ImageView)?.drawable is BitmapDrawable }.size
        assertEquals(0, thumbs("cat.png"))
        a.tap("More"); a.tap("Settings"); a.tap("Thumbnails")
        // Waits, since the thumbnail appears only after Settings is changed and the list settles.
        Host.until { thumbs("cat.png") == 1 }
        assertEquals(0, thumbs("note.txt"))
    }

    /** Job 19: Page Down/Up turn the list's pages, or an open preview's instead. */
    @Test fun pageKeys() {
        (1..30).forEach { file("L/f$it.txt") }
        // f1.txt gets 400 lines so its preview has more than one page.
        File(root, "L/f1.txt").writeText((1..400).joinToString("\n") { "line $it" })
        val a = open("L")
        val first = names(a)
        // Drops the total, keeping "1 of".
        assertEquals("1 of", pageOf(a.page().view).substringBeforeLast(' '))
        a.key(KeyEvent.KEYCODE_PAGE_DOWN)
        assertTrue(pageOf(a.page().view).startsWith("2 of"))
        assertNotEquals(first, names(a))
        a.key(KeyEvent.KEYCODE_PAGE_UP)
        assertEquals(first, names(a))
        a.tap("f1.txt")
        val sheet = a.sheets.top!!
        assertTrue(pageOf(sheet).startsWith("1 of"))
        a.key(KeyEvent.KEYCODE_PAGE_DOWN)
        assertTrue(pageOf(sheet).startsWith("2 of"))
        // With the preview open, the key turns the preview and the list stays on its page.
        assertEquals(first, names(a))
    }

    /** Natural order: digit runs by value (any length), leading zeros, case, and prefixes. */
    @Test fun naturalOrder() {
        // Both x numbers have more digits than a Long holds, and they must still sort by value.
        val names = listOf("page10", "Page9", "page2", "x100000000000000000000", "x99999999999999999999",
            "file007", "file12", "abc", "ab", "B", "a")
        // Case is ignored: B comes after abc, and Page9 sits between page2 and page10.
        assertEquals(listOf("a", "ab", "abc", "B", "file007", "file12", "page2", "Page9", "page10",
            "x99999999999999999999", "x100000000000000000000"), names.sortedWith(Natural))
        // 01 and 1 are equal in value, so the letters after them decide: b before c.
        assertTrue(Natural.compare("a01b", "a1c") < 0)
    }

    /** Sizes: bytes, then decimal units with one decimal below 10, rolling over at 1000. */
    @Test fun sizes() {
        // Below 1000 there is no unit. 999,999 rounds to 1 MB rather than 1000 kB. One decimal
        // appears only below 10, so 68 MB and 16 GB have none.
        assertEquals(listOf("999", "1 kB", "1.5 kB", "68 MB", "1 MB", "16 GB", "2 TB", "1.2 kB"),
            listOf(999L, 1000, 1500, 68_000_000, 999_999, 16_000_000_000, 2_000_000_000_000, 1234).map { Sizes.format(it) })
    }
}
