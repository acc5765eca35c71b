/*
 * Hands a temporary folder to Host.storage and reaches FileShareProvider through the app's
 * ContentResolver, as another app would. URIs take the form v/<volume>/<path>. One test serves a
 * file by query, getType and a read, and refuses every write mode. The other checks a list of URIs
 * that must all be answered as not found.
 */
package com.dorlarex.files.share

import android.net.Uri
import android.provider.OpenableColumns
import com.dorlarex.files.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files

/** Job 36, reached through the ContentResolver as another app would, by the manifest's authority. */
@RunWith(RobolectricTestRunner::class)
class FileShareProviderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val resolver get() = app.contentResolver
    /**
     * Lazy so the folder is made once the rule is ready; it is handed to Host.storage and given a
     * docs folder.
     */
    private val root by lazy { tmp.newFolder("storage").also { Host.storage(it); File(it, "docs").mkdir() } }

    private fun uri(vararg path: String): Uri = Uri.Builder().scheme("content")
        .authority(FileShareProvider.AUTHORITY).apply { path.forEach { appendPath(it) } }.build()

    @Test fun servesAFileReadOnly() {
        // The space and # must survive encoding in the URI and come back in the display name.
        val f = File(root, "docs/a b#.txt").apply { writeText("hello") }
        val u = FileShareProvider.uriFor(app, f.path)!!
        assertEquals(uri("v", "primary", "docs", "a b#.txt"), u)
        resolver.query(u, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            assertEquals("a b#.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(5L, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("text/plain", resolver.getType(u))
        assertEquals("hello", resolver.openInputStream(u)!!.use { it.reader().readText() })
        for (mode in listOf("w", "rw", "wt")) {
            // Each write mode throws SecurityException, and the file text is unchanged afterwards.
            assertThrows(mode, SecurityException::class.java) { resolver.openFileDescriptor(u, mode) }
        }
        assertEquals("hello", f.readText())
    }

    @Test fun refusesWhatIsNotAFileInStorage() {
        File(root, "docs/a.txt").writeText("a")
        val secret = File(tmp.root, "secret.txt").apply { writeText("secret") }
        Files.createSymbolicLink(File(root, "link.txt").toPath(), File(root, "docs/a.txt").toPath())
        // A path outside storage gets no URI at all.
        assertNull(FileShareProvider.uriFor(app, secret.path))
        val refused = listOf(
            uri("v", "primary", "docs", "..", "..", "secret.txt"),
            uri("v", "primary", "docs/../../secret.txt"),
            uri("v", "sdcard1", "docs", "a.txt"),
            uri("v", "primary"),
            uri("v", "primary", "docs"),
            uri("v", "primary", "link.txt"),
        )
        for (u in refused) {
            assertNull(u.toString(), resolver.query(u, null, null, null, null))
            assertThrows(u.toString(), FileNotFoundException::class.java) { resolver.openFileDescriptor(u, "r") }
        }
    }
}
