/*
 * Checks how PathPolicy and OperationPlanner refuse paths: escapes from the storage root, denied
 * and trash folders, the volume root itself, links that leave storage, a folder put into itself,
 * and bad names. Each refusal is a FilesException whose message the tests compare word for word,
 * and a null result means the path was accepted. The policy has only one root, so any path outside
 * that root counts as outside storage.
 */
package com.dorlarex.files.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class PathPolicyTest {
    @get:Rule val tmp = TemporaryFolder()
    private val root: Path by lazy { tmp.newFolder("storage").toPath() }
    private val policy by lazy { PathPolicy(listOf(root)) }
    private val planner by lazy { OperationPlanner(policy) }

    /**
     * Only a FilesException counts as a refusal; any other exception fails the test.
     */
    private fun refusal(block: () -> Unit): String? = try { block(); null } catch (e: FilesException) { e.message }

    @Test fun outsideStorageAndDotDotEscapes() {
        val sibling = tmp.newFolder("storage2").toPath() // shares the prefix "storage"
        Files.createDirectories(root.resolve("a"))
        // The sibling folder's name begins with "storage" yet it is refused, so containment goes
        // by whole path parts, not by string prefix.
        assertEquals("Outside storage", refusal { policy.check(sibling.resolve("x")) })
        // After the ".." steps are resolved, this path names the sibling folder.
        assertEquals("Outside storage", refusal { policy.check(root.resolve("a/../../storage2/x")) })
        assertEquals("Outside storage", refusal { policy.checkFolder(root.resolve("..")) })
        assertEquals("Outside storage", refusal { policy.relative(sibling) })
        assertEquals("Outside storage", refusal { planner.copy(listOf(root.resolve("a")), sibling) })
        // A ".." that stays inside is just normalised.
        assertEquals(root.resolve("x"), policy.check(root.resolve("a/../x")))
        // "a/b/.." is normalised to "a" before the path is made relative to the root.
        assertEquals("a", policy.relative(root.resolve("a/b/..")))
    }

    @Test fun deniedFoldersTrashAndTheVolumeRoot() {
        // Subpaths are refused as well, and "android/DATA" shows the match ignores letter case.
        for (p in listOf("Android/data", "Android/data/com.x/f", "android/DATA/f", "Android/obb/g"))
            assertEquals(p, "Not allowed here", refusal { policy.check(root.resolve(p)) })
        Files.createDirectories(root.resolve("Android/database"))
        // "Android/database" shares its first letters with "Android/data" but is a different
        // folder, so it passes.
        assertEquals(root.resolve("Android/database/f"), policy.check(root.resolve("Android/database/f")))

        val bin = Files.createDirectories(root.resolve(".dorlarex-trash/files"))
        assertEquals("Not allowed here", refusal { policy.check(bin.resolve("x")) })
        assertEquals("Not allowed here", refusal { policy.checkFolder(bin) })
        assertEquals("Not allowed here", refusal { planner.trash(listOf(bin)) })
        // The trash folder is reachable only when the caller asks for it with allowTrash.
        assertEquals(bin, policy.checkFolder(bin, allowTrash = true))

        // The volume root passes check only with allowRoot, yet checkFolder accepts it as it is.
        assertEquals("Not allowed here", refusal { policy.check(root) })
        assertEquals("Not allowed here", refusal { planner.trash(listOf(root)) })
        assertEquals(root, policy.check(root, allowRoot = true))
        assertEquals(root, policy.checkFolder(root))
        assertEquals("Not found", refusal { policy.checkItem(root.resolve("nope")) })
        // The parent folder "no" is missing, which gives a different message from a missing item.
        assertEquals("Folder not found", refusal { policy.check(root.resolve("no/such")) })
    }

    @Test fun linksThatLeaveStorageAreRefusedOrLeftOut() {
        val outside = tmp.newFolder("outside").toPath()
        Files.write(outside.resolve("secret.txt"), "s".toByteArray())
        val out = Files.createSymbolicLink(root.resolve("out"), outside)
        assertEquals("Link leaves storage", refusal { policy.check(out.resolve("secret.txt")) })
        assertEquals("Link leaves storage", refusal { policy.checkFolder(out) })
        assertEquals("Link leaves storage", refusal { planner.copy(listOf(out), out) })
        // The link itself is a node; a copy never follows it, at the top or mid-tree.
        assertEquals(out, policy.checkItem(out))
        val f = Files.createDirectories(root.resolve("f"))
        Files.write(f.resolve("x.txt"), "x".toByteArray())
        Files.createSymbolicLink(f.resolve("inner"), outside)
        val dest = Files.createDirectories(root.resolve("dest"))
        val plan = planner.copy(listOf(out, f), dest)
        // Both the top-level link and the link inside f are listed as skipped, not refused.
        assertEquals(listOf(out.toString(), f.resolve("inner").toString()), plan.skipped)
        // Steps cover only f and f/x.txt, so neither link becomes a step.
        assertEquals(listOf("f", "f/x.txt"), plan.steps.map { root.relativize(Paths.get(it.src!!)).toString() })
        // A link that stays inside storage is a folder like any other.
        val inside = Files.createSymbolicLink(root.resolve("in"), f)
        assertEquals(inside, policy.checkFolder(inside))
    }

    @Test fun aFolderCannotGoIntoItself() {
        val a = Files.createDirectories(root.resolve("a/sub")).parent
        Files.createDirectories(root.resolve("a2"))
        val into = "Can't put a folder into itself"
        assertEquals(into, refusal { policy.checkNotInto(a, a) })
        assertEquals(into, refusal { policy.checkNotInto(a, a.resolve("sub")) })
        assertEquals(into, refusal { planner.copy(listOf(a), a.resolve("sub")) })
        val link = Files.createSymbolicLink(root.resolve("l"), a)
        // The destination is resolved through the link, so a/sub reached this way is still
        // refused.
        assertEquals(into, refusal { policy.checkNotInto(a, link.resolve("sub")) })
        assertNull(refusal { policy.checkNotInto(a, root.resolve("a2")) })
        assertNull(refusal { policy.checkNotInto(a.resolve("sub"), a) })
        // The link is a source, not a folder, so a/sub is not inside it.
        assertNull(refusal { policy.checkNotInto(link, a) }) // a link is not followed
        assertEquals("Already in this folder", refusal { planner.copy(listOf(a.resolve("sub")), a, move = true) })
        // "x/../a" normalises to a, which is already in the list.
        assertEquals("Same item twice", refusal { planner.copy(listOf(a, root.resolve("x/../a")), root.resolve("a2")) })
    }

    @Test fun nameProblems() {
        val chars = "Name can't have / \\ : * ? \" < > |"
        val bad = mapOf(
            "" to "Name is empty", "  " to "Name is empty", "." to "Name not allowed", ".." to "Name not allowed",
            "a/b" to chars, "a\\b" to chars, "a:b" to chars, "a?" to chars, "a\tb" to chars, "a\nb" to chars,
            " a" to "Name can't start or end with a space", "a " to "Name can't start or end with a space",
            "x".repeat(256) to "Name too long", "\u00e9".repeat(128) to "Name too long",
            ".dorlarex-trash" to "Name not allowed", "a.dorlarex-part-3-0" to "Name not allowed",
        )
        for ((n, why) in bad) assertEquals(n, why, PathPolicy.nameProblem(n))
        for (n in listOf("x".repeat(255), "\u00e9".repeat(127), ".hidden", "R\u00e9sum\u00e9 (2).pdf", "a b"))
            assertNull(n, PathPolicy.nameProblem(n))
    }
}
