/*
 * Checks LocalRepository over one temporary storage root: listing, search, new folder and rename,
 * and the Mime helpers. Files, folders and links are made on disk first, then the repository's
 * results are compared by name. Refusals are read as the FilesException message.
 */
package com.dorlarex.files.data

import com.dorlarex.files.core.CancelToken
import com.dorlarex.files.core.FilesException
import com.dorlarex.files.core.PathPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val root: Path by lazy { tmp.newFolder("storage").toPath() }
    /**
     * Lazy like root, which must wait for the rule to create its folder.
     */
    private val repo by lazy { LocalRepository(PathPolicy(listOf(root))) }

    private fun file(path: String, text: String = "x") = root.resolve(path).also { Files.createDirectories(it.parent); it.toFile().writeText(text) }
    private fun dir(path: String) = Files.createDirectories(root.resolve(path))
    private fun link(name: String, to: Path) = Files.createSymbolicLink(root.resolve(name), to)
    /**
     * Null when the block runs through; otherwise the refusal's message.
     */
    private fun refusal(block: () -> Unit) = try { block(); null } catch (e: FilesException) { e.message }

    /** Listing: hidden names only when asked, refused folders left out, links followed only within storage. */
    @Test fun listRules() {
        // .dorlarex-trash stays out even with hidden names shown, and Android/data is a refused
        // place.
        file("Music/a.mp3"); file(".hidden"); file(".dorlarex-trash/old"); file("Android/data/app/x")
        // One link stays inside storage, one leaves it, and one points at nothing.
        link("inside", root.resolve("Music")); link("outside", tmp.newFolder("else").toPath()); link("broken", root.resolve("gone"))
        val shown = repo.list(root, false).associateBy { it.name }
        assertEquals(setOf("Music", "Android", "inside", "outside", "broken"), shown.keys)
        assertEquals(setOf("Music", "Android", "inside", "outside", "broken", ".hidden"), repo.list(root, true).map { it.name }.toSet())
        // Android's only child is refused, so its item count is 0.
        assertEquals(0, shown.getValue("Android").items)
        // A link inside storage is followed: it shows as a folder with Music's one item.
        assertEquals(listOf(true, true, 1), shown.getValue("inside").let { listOf(it.isDir, it.isLink, it.items) })
        // Outside storage the link is not followed, so it is not shown as a folder even though its
        // target is one.
        assertEquals(listOf(false, true), shown.getValue("outside").let { listOf(it.isDir, it.isLink) })
        assertEquals(listOf(false, true), shown.getValue("broken").let { listOf(it.isDir, it.isLink) })
        // With following off, even the inside link is not a folder.
        assertEquals(false, repo.list(root, false, following = false).single { it.name == "inside" }.isDir)
    }

    /** Search: any case, down to depth 12, not into folder links, hidden only when asked, at most 500, and cancel. */
    @Test fun searchRules() {
        val deep = (1..13).joinToString("/") { "d$it" }
        // hit13 sits 13 folders down and hit12 sits 12 down, one on each side of the depth limit.
        file("Hit0.txt"); file("$deep/hit13.txt"); file(deep.substringBeforeLast('/') + "/hit12.txt"); file(".hit")
        // The link points at d12; if it were followed, hit12 would show twice.
        link("lnk", root.resolve(deep.substringBeforeLast('/')))
        // The query is trimmed and matched ignoring case.
        fun names(hidden: Boolean = false) = repo.search(root, " HIT ", hidden, CancelToken()).map { it.name }.sorted()
        assertEquals(listOf("Hit0.txt", "hit12.txt"), names())
        assertEquals(listOf(".hit", "Hit0.txt", "hit12.txt"), names(true))
        (1..600).forEach { file("many/m$it") }
        // 600 files match, but only 500 come back.
        assertEquals(500, repo.search(root.resolve("many"), "m", false, CancelToken()).size)
        // Cancelled before the call, so the search returns nothing.
        assertEquals(0, repo.search(root, "m", false, CancelToken().apply { cancel() }).size)
    }

    /** New folder and rename refuse bad names, refused places and existing names, and never replace. */
    @Test fun nameRefusals() {
        val a = file("a.txt", "A"); file("b.txt", "B"); dir("Android/data")
        assertEquals("Name not allowed", refusal { repo.newFolder(root, "..") })
        assertEquals("Name is empty", refusal { repo.newFolder(root, " ") })
        assertEquals("Not allowed here", refusal { repo.newFolder(root.resolve("Android/data"), "x") })
        assertEquals("Name not allowed", refusal { repo.newFolder(root, ".dorlarex-trash") })
        assertEquals("Name taken", refusal { repo.rename(a, "b.txt") })
        assertEquals("Name not allowed", refusal { repo.rename(a, ".dorlarex-part-1") })
        // Both files keep their text, so the refused rename did not replace b.txt.
        assertEquals(listOf("A", "B"), listOf("a.txt", "b.txt").map { root.resolve(it).toFile().readText() })
        assertTrue(File(repo.newFolder(root, "New").toString()).isDirectory)
    }

    /** Types: the extension rules, provider types winning unless vague, and kinds. */
    @Test fun mimeRules() {
        // Only the last part counts, lower-cased, and a name that is only a dot part has none.
        // ConflictPolicy.split, by contrast, keeps ".tar.gz" whole.
        assertEquals(listOf("", "", "gz", "jpg"), listOf(".nomedia", "noext", "a.tar.gz", "A.JPG").map(Mime::ext))
        // An empty provider type leaves the kind to the extension.
        assertEquals(listOf(Kind.IMAGE, Kind.OTHER, Kind.BOOK, Kind.TEXT, Kind.DOCUMENT, Kind.ARCHIVE, Kind.AUDIO, Kind.OTHER, Kind.OTHER),
            listOf("A.JPG", "x.svg", "b.epub", "c.json", "d.docx", "e.gz", "f.mp3", "g", "h.mp4").map { Mime.kind(it, "") })
        assertEquals(listOf("image/png", "text/plain", "text/plain"),
            listOf("image/png", Mime.UNKNOWN, "*/*").map { Mime.of("a.txt", it) })
        // A provider type alone makes a name with no extension a book.
        assertEquals(Kind.BOOK, Mime.kind("download", "application/pdf"))
        assertTrue(Mime.isZip("A.ZIP"))
    }
}
