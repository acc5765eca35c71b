/*
 * Tests of folders granted through the document picker. grant() installs StubDocumentsProvider
 * over a temp folder and lets StubPicker answer Add folder with its tree URI; the UI tests then
 * act on that folder and check real files in shared. The last two tests call library code
 * directly: ActionPolicy.saf maps provider capabilities to the actions offered, and
 * TreeCopy.copyIn is run against an in-memory backend that corrupts reads, to see how a failed
 * check is cleaned up or reported. tree is set only by grant(), so tests read it after calling
 * grant().
 */
package com.dorlarex.files.ui

import android.net.Uri
import android.provider.DocumentsContract.Document
import android.view.inputmethod.EditorInfo
import com.dorlarex.files.UiTest
import com.dorlarex.files.core.Action
import com.dorlarex.files.core.ActionPolicy
import com.dorlarex.files.core.PartialLeftException
import com.dorlarex.files.core.PolicyException
import com.dorlarex.files.core.ProviderCaps
import com.dorlarex.files.core.TreeBackend
import com.dorlarex.files.core.TreeCopy
import com.dorlarex.files.core.VerifyException
import com.dorlarex.files.data.SafRepository
import com.dorlarex.files.engine.Jobs
import com.dorlarex.files.stubs.Host
import com.dorlarex.files.stubs.StubDocumentsProvider
import com.dorlarex.files.stubs.StubPicker
import com.dorlarex.files.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Granted folders (jobs 33, 34, 35, the granted halves of 9, 10, 12, 14 and 17) and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class SafTest : UiTest() {
    /**
     * lazy, so the folder is made on first use inside a test rather than when the test instance is
     * built.
     */
    private val shared by lazy { tmp.newFolder("Shared") }
    /**
     * Set by grant(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tree: Uri

    /** Starts the app and adds [shared] through the picker from the home row. */
    private fun grant(): FilesActivity {
        val a = start()
        // The provider is installed before Add folder, so the picker has a tree to return.
        tree = StubDocumentsProvider.install(shared)
        a.tap("Add folder")
        // Answers the picker that Add folder launched with the stub's tree URI.
        StubPicker.choose(a, tree)
        Host.settle()
        return a
    }

    /** What the Jobs page shows once every job has ended. */
    private fun jobs(a: FilesActivity): List<String> {
        // Waits until every live job has ended, then lets the page redraw before reading rows.
        Host.until { Jobs.live.all { it.finished } }
        Host.settle()
        return Host.rows(a)
    }

    /** Types [text] in the open name sheet and sends it from the keyboard. */
    private fun name(a: FilesActivity, text: String) {
        (a.sheets.top as NameSheet).field.apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // Settles so the sheet's result shows before the caller's asserts.
        Host.settle()
    }

    @Test fun addFolderKeepsTheGrant() {
        val a = grant()
        // The row's subtitle names the provider's label.
        assertTrue(Host.rows(a).contains("Shared | ${StubDocumentsProvider.LABEL}, selected folder"))
        // The grant is persisted: exactly this tree appears among the persisted URI permissions.
        assertEquals(listOf(tree), a.contentResolver.persistedUriPermissions.map { it.uri })
    }

    @Test fun addFolderWithoutAPickerShowsANotice() {
        val a = start()
        // checkActivities(true) makes starting an intent that no activity resolves throw, so the
        // picker launch fails and the notice sheet opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        a.tap("Add folder")
        assertTrue(Host.screen(a), Host.texts(a.sheets.top!!).contains("Can't add a folder"))
    }

    @Test fun browseThenRemoveTheGrant() {
        File(shared, "b.txt").writeText("b"); File(shared, "A").mkdir()
        val a = grant()
        a.tap("Shared")
        assertEquals(listOf("A", "b.txt"), names(a))
        a.back()
        a.tap("Shared", long = true)
        // Remove drops the grant only; the files in the folder stay, as the last assert checks.
        a.tap("Remove")
        assertFalse(Host.rows(a).any { it.startsWith("Shared") })
        assertTrue(a.contentResolver.persistedUriPermissions.isEmpty())
        assertTrue(File(shared, "b.txt").exists())
    }

    @Test fun copyBothWaysIsChecked() {
        // 300,000 bytes of a repeating pattern; the other direction uses the reversed array so the
        // two copies differ.
        val bytes = ByteArray(300_000) { (it * 31).toByte() }
        File(root, "a.bin").writeBytes(bytes)
        File(shared, "b.bin").writeBytes(bytes.reversedArray())
        val a = grant()
        a.tap("Internal storage"); a.tap("a.bin", long = true); a.tap("Copy"); a.back()
        a.tap("Shared"); a.tap("Paste here")
        // One job row, finished with its copied count.
        assertEquals(listOf("Copy a.bin to Shared | Copied 1 item"), jobs(a))
        assertTrue(File(shared, "a.bin").readBytes().contentEquals(bytes))
        jobsDone()
        a.back(); a.tap("b.bin", long = true); a.tap("Copy"); a.back()
        a.tap("Internal storage"); a.tap("Paste here")
        assertEquals(listOf("Copy b.bin to Internal storage | Copied 1 item"), jobs(a))
        assertTrue(File(root, "b.bin").readBytes().contentEquals(bytes.reversedArray()))
    }

    @Test fun newFolderInAGrantedFolder() {
        File(shared, "Taken").mkdir()
        val a = grant()
        a.tap("Shared"); a.tap("More"); a.tap("New folder")
        // The first name clashes, so the sheet stays open showing "Name taken"; the second name is
        // typed into the same sheet.
        name(a, "Taken")
        assertTrue(Host.screen(a), Host.texts(a.sheets.top!!).contains("Name taken"))
        name(a, "Made")
        assertTrue(File(shared, "Made").isDirectory)
        assertTrue(Host.rows(a).any { it.startsWith("Made | ") })
    }

    @Test fun renameInAGrantedFolder() {
        File(shared, "old.txt").writeText("x")
        val a = grant()
        a.tap("Shared"); a.tap("old.txt", long = true); a.tap("Rename")
        val field = (a.sheets.top as NameSheet).field
        // Selection 0 to 3 covers "old" but not ".txt": only the name before the extension is
        // preselected.
        assertEquals(0 to 3, field.selectionStart to field.selectionEnd)
        name(a, "new.txt")
        assertEquals(listOf("new.txt"), shared.list()!!.toList())
    }

    @Test fun moveWithinAGrantedFolder() {
        File(shared, "a.txt").writeText("a"); File(shared, "Sub").mkdir()
        val a = grant()
        // Search results have no source folder to move from, so the clipboard stays for another paste.
        a.tap("Shared"); a.tap("Search"); name(a, "a.txt"); a.tap("Select"); a.tap("a.txt"); a.tap("Move")
        a.back(); a.tap("Sub")
        assertFalse((a.page() as FolderPage).canPaste())
        // Cancel and two backs return home before the move is taken again from the folder itself.
        a.tap("Cancel"); a.back(); a.back()
        a.tap("Shared"); a.tap("a.txt", long = true); a.tap("Move")
        a.tap("Sub"); a.tap("Paste here")
        assertEquals(listOf("Move a.txt to Sub | Moved 1 item"), jobs(a))
        // Only Sub is left at the top level once a.txt has moved.
        assertEquals(listOf("Sub"), shared.list()!!.toList())
        assertEquals("a", File(shared, "Sub/a.txt").readText())
    }

    @Test fun deletePermanentlyAfterAConfirm() {
        File(shared, "a.txt").writeText("a")
        val a = grant()
        a.tap("Shared"); a.tap("a.txt", long = true); a.tap("Delete permanently")
        // Nothing is deleted until the confirm.
        assertTrue(File(shared, "a.txt").exists())
        a.tap("Delete")
        assertEquals(listOf("Delete a.txt | Deleted 1 item"), jobs(a))
        assertFalse(File(shared, "a.txt").exists())
    }

    @Test fun searchBelowLocalAndGrantedFolders() {
        // A nested mixed-case name should match "report"; other.txt should not.
        File(root, "docs/deep").mkdirs(); File(root, "docs/deep/Annual-REPORT.txt").writeText("r"); File(root, "other.txt").writeText("o")
        File(shared, "In").mkdir(); File(shared, "In/report2.txt").writeText("r")
        val a = grant()
        a.tap("Internal storage"); a.tap("Search"); name(a, "report")
        assertEquals("Search: report", a.page().title)
        assertEquals(listOf("Annual-REPORT.txt"), names(a))
        // A search row's subtitle ends with the folder the match was found in.
        assertTrue(Host.rows(a)[0].endsWith("Internal storage/docs/deep"))
        // A search from the granted folder finds only matches below it, not the local one.
        a.back(); a.back(); a.tap("Shared"); a.tap("Search"); name(a, "report")
        assertEquals(listOf("report2.txt"), names(a))
    }

    @Test fun providerFlagsToActions() {
        val saf = SafRepository(RuntimeEnvironment.getApplication())
        // Directory flags go first and document flags second; together they allow create, delete,
        // rename and move.
        val full = ActionPolicy.saf(saf.caps(Document.FLAG_DIR_SUPPORTS_CREATE,
            Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_MOVE))
        assertTrue(full.containsAll(listOf(Action.NEW_FOLDER, Action.RENAME, Action.MOVE, Action.DELETE_PERMANENT)))
        // Trash and Compress are withheld even with every flag set.
        assertFalse(Action.TRASH in full || Action.COMPRESS in full)
        // Without a native move, a provider that reads back and deletes still moves.
        assertTrue(Action.MOVE in ActionPolicy.saf(saf.caps(0, Document.FLAG_SUPPORTS_DELETE)))
        // No flags at all leave none of the four file actions.
        val none = ActionPolicy.saf(saf.caps(0, 0))
        assertFalse(Action.MOVE in none || Action.DELETE_PERMANENT in none || Action.RENAME in none || Action.NEW_FOLDER in none)
        // A provider whose deletes are recoverable offers Trash in place of Delete permanently.
        val ownTrash = ActionPolicy.saf(ProviderCaps(true, true, true, delete = true, reread = true, recoverableDelete = true))
        assertTrue(Action.TRASH in ownTrash && Action.DELETE_PERMANENT !in ownTrash)
    }

    /** A backend that reads back one byte more than was written. */
    private class Corrupting(override val caps: ProviderCaps) : TreeBackend {
        /**
         * Document ids are the names themselves, and each maps to the bytes written so far.
         */
        val docs = HashMap<String, ByteArrayOutputStream>()
        /**
         * Appends one byte to what was written, so every read-back differs from the source.
         */
        override fun openRead(doc: String) = ByteArrayInputStream(docs.getValue(doc).toByteArray() + 1)
        /**
         * getValue throws if the document was never created.
         */
        override fun openWrite(doc: String) = docs.getValue(doc)
        override fun createFile(parent: String, name: String, mime: String) = name.also { docs[it] = ByteArrayOutputStream() }
        /**
         * error throws IllegalStateException; these tests create only a file.
         */
        override fun createFolder(parent: String, name: String) = error("no folders")
        /**
         * Moves the written bytes under the new name; !! throws if the old id is absent.
         */
        override fun rename(doc: String, name: String) = name.also { docs[it] = docs.remove(doc)!! }
        override fun delete(doc: String) { docs.remove(doc) }
        /**
         * Looks only at the name; parent is ignored.
         */
        override fun exists(parent: String, name: String) = name in docs
    }

    @Test fun copyThatFailsToVerifyIsRemovedOrReported() {
        // Each call returns a fresh stream of ten zero bytes, so the source can be read again.
        val src = { ByteArrayInputStream(ByteArray(10)) }
        val caps = ProviderCaps(write = true, createFolder = true, rename = true, delete = true, reread = true)
        Corrupting(caps).let { b ->
            assertThrows(VerifyException::class.java) { TreeCopy.copyIn(src, b, "", "a.bin", "x/y") }
            // With delete allowed, the copy that failed to verify is removed and nothing remains.
            assertTrue(b.docs.isEmpty())
        }
        Corrupting(caps.copy(delete = false)).let { b ->
            assertThrows(PartialLeftException::class.java) { TreeCopy.copyIn(src, b, "", "a.bin", "x/y") }
            // Without delete, the bad copy can't be removed, so it is reported as left behind and
            // one document remains.
            assertEquals(1, b.docs.size)
        }
        Corrupting(caps.copy(write = false)).let { b ->
            assertThrows(PolicyException::class.java) { TreeCopy.copyIn(src, b, "", "a.bin", "x/y") }
            // Without write, the copy is refused before any document is created.
            assertTrue(b.docs.isEmpty())
        }
    }
}
