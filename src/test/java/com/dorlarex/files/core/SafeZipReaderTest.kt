/*
 * Builds small zips in memory, changes single bytes of their central directory, writes them to
 * temp files and checks what SafeZipReader refuses. Structural refusals come from the constructor,
 * with the exception message as the reason. Damage inside the data shows only when an entry is
 * read or verifyAll runs. The patched offsets are those of a ZIP central directory header, found
 * through the end record. The last test runs a whole extract job to show that a failing read
 * leaves nothing behind.
 */
package com.dorlarex.files.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SafeZipReaderTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Entries go in the order given; a name ending in "/" makes a folder entry.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bo ->
        ZipOutputStream(bo).use { z -> for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    /** Where the first central directory header starts (from the end record; no comment). */
    private fun cen(b: ByteArray) = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(b.size - 6)

    /**
     * Writes the low n bytes of v little-endian at the given offset into a copy, so one good zip
     * can be damaged in several ways.
     */
    private fun ByteArray.patch(at: Int, v: Long, n: Int) = copyOf().also { for (i in 0 until n) it[at + i] = (v shr (8 * i)).toByte() }

    private fun file(b: ByteArray): Path = tmp.newFile().toPath().also { Files.write(it, b) }

    /**
     * Null means the reader opened and closed without complaint.
     */
    private fun refusal(b: ByteArray, limits: ArchiveLimits = ArchiveLimits()): String? =
        try { SafeZipReader(file(b), limits).close(); null } catch (e: ZipRejectedException) { e.message }

    @Test fun unsafeNamesAreRefused() {
        // Refused alike: traversal, absolute and drive paths, backslashes, NUL, empty or dot
        // segments, and the app's reserved prefixes anywhere in the path.
        for (n in listOf("../x", "a/../../x", "/x", "a\\b", "a\u0000b", "C:/x", "a//b", "./x", "a/./b", "../d/", ".dorlarex-part-1-0", "x/.dorlarex-trash/y"))
            assertEquals(n, "Unsafe name in zip", refusal(zip(n to "x")))
        SafeZipReader(file(zip("ok/" to "", "ok/a b.txt" to "1", "\u00e9t\u00e9.txt" to "22"))).use {
            assertEquals(listOf("ok/", "ok/a b.txt", "\u00e9t\u00e9.txt"), it.entries.map { e -> e.name })
            // totalBytes sums the entry sizes, 1 + 2, with the folder adding none.
            assertEquals(3L, it.totalBytes)
        }
    }

    @Test fun linksEncryptionAndUnknownMethodsAreRefused() {
        val z = zip("l" to "target")
        val c = cen(z)
        // Byte 5 is the high byte of "version made by", and 3 marks unix. That makes the upper
        // half of the external attributes at offset 38 count as a unix mode.
        val unix = z.patch(c + 5, 3, 1) // made by: unix
        assertEquals("Zip has links", refusal(unix.patch(c + 38, 0xA1FFL shl 16, 4)))
        assertNull(refusal(unix.patch(c + 38, 0x81A4L shl 16, 4))) // a plain unix file is fine
        // Offset 8 holds the general flags, where bit 0 marks encryption; or keeps the other bits
        // as they were.
        assertEquals("Encrypted zip not supported", refusal(z.patch(c + 8, (z[c + 8].toLong() and 0xFF) or 1, 1)))
        // Offset 10 holds the compression method; 12 is one the reader refuses.
        assertEquals("Zip method not supported", refusal(z.patch(c + 10, 12, 2)))
    }

    @Test fun archivesBeyondTheLimitsAreRefused() {
        val three = zip("a" to "1", "b" to "22", "c" to "12345678") // 11 bytes
        assertEquals("Too many files in zip", refusal(three, ArchiveLimits(maxEntries = 2)))
        assertEquals("Zip too large when unpacked", refusal(three, ArchiveLimits(maxTotalBytes = 10)))
        // Limits are inclusive: exactly 3 entries and 11 bytes pass.
        assertNull(refusal(three, ArchiveLimits(maxEntries = 3, maxTotalBytes = 11)))
        // Depth counts name parts, so a/b/c is 3.
        assertEquals("Zip too deep", refusal(zip("a/b/c" to ""), ArchiveLimits(maxDepth = 2)))
        assertNull(refusal(zip("a/b" to ""), ArchiveLimits(maxDepth = 2)))
        assertEquals("Name too long in zip", refusal(zip("d/" + "x".repeat(256) to "")))
        // Names are compared ignoring case.
        assertEquals("Zip has the same name twice", refusal(zip("A.txt" to "", "a.txt" to "")))
        // a/b implies a folder a, which clashes with the file a.
        assertEquals("Zip has a file and folder of one name", refusal(zip("a" to "", "a/b" to "")))
    }

    @Test fun damagedOrTruncatedArchivesAreRefusedAndAnExtractLeavesNothing() {
        val text = "hello hello hello"
        val good = zip("n.txt" to text)
        SafeZipReader(file(good)).use { assertEquals(text, String(it.open(it.entries[0]).readBytes())); it.verifyAll() }
        val time = LocalDateTime.of(2024, 1, 31, 10, 20, 30)
        // DOS time keeps seconds in steps of 2, so an even second comes back exact. The entry has
        // no data.
        val dated = ByteArrayOutputStream().also { bo -> ZipOutputStream(bo).use { it.putNextEntry(ZipEntry("d.txt").apply { timeLocal = time }) } }
        SafeZipReader(file(dated.toByteArray())).use { assertEquals(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), it.entries[0].modified) }
        val c = cen(good)
        // Offset 16 holds the CRC-32. The reader still opens, so the check happens only while
        // reading.
        val badCrc = good.patch(c + 16, 0x12345678, 4)
        SafeZipReader(file(badCrc)).use { r ->
            assertEquals("Damaged zip", assertThrows(ZipRejectedException::class.java) { r.open(r.entries[0]).readBytes() }.message)
            assertThrows(ZipRejectedException::class.java) { r.verifyAll() }
        }
        // Offset 24 holds the uncompressed size; 5 is less than the 17 bytes stored.
        SafeZipReader(file(good.patch(c + 24, 5, 4))).use { r ->
            assertEquals("Zip entry larger than it says", assertThrows(ZipRejectedException::class.java) { r.verifyAll() }.message)
        }
        // Cutting the tail loses the end record; keeping only 12 bytes leaves none to find.
        assertEquals("Not a zip", refusal(good.copyOf(good.size - 10)))
        assertEquals("Not a zip", refusal(good.copyOf(12)))
        // Dropping bytes 10 to 19 breaks the first local header and shifts every offset the
        // directory gives.
        assertEquals("Damaged zip", refusal(good.copyOfRange(0, 10) + good.copyOfRange(20, good.size)))

        // The central directory is sound, so the plan passes; the run fails and cleans its staging.
        val root = tmp.newFolder("storage").toPath()
        Files.write(root.resolve("bad.zip"), badCrc)
        val policy = PathPolicy(listOf(root))
        val ops = LocalFileOps(policy, Journal(MemoryJournalStore()))
        val job = ops.run(ops.start(OperationPlanner(policy).extract(root.resolve("bad.zip"), root)))
        assertEquals(JobState.FAILED, job.state)
        assertEquals("Damaged zip", job.message)
        assertEquals(listOf("bad.zip"), root.toFile().list()!!.toList())
    }
}
