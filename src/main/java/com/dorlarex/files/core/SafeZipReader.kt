/*
 * Lists and checks every entry of a zip archive when the reader is built, and then streams single
 * entries on request. The constructor opens a read-only channel and calls readCentral, which finds
 * the end record, follows the Zip64 records where needed, and builds the checked ZipItem list. It
 * also sets cdOffset, which open later uses as the upper bound for entry data. open re-reads the
 * local header, then stacks ChannelSlice, an optional inflater and Checked over the shared
 * channel. verifyAll drains every file entry through that same path.
 */
package com.dorlarex.files.core

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.zip.CRC32
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import java.util.zip.ZipException
import kotlin.text.Charsets

/**
 * Reads a zip through its central directory and checks every entry before
 * anything is unpacked. Only stored and deflated entries are allowed;
 * encrypted, split and link entries are rejected, as are unsafe or clashing
 * names and archives over the [ArchiveLimits]. Entry data is streamed from the
 * file, never loaded whole.
 */
class SafeZipReader(
    private val file: Path,
    private val limits: ArchiveLimits = ArchiveLimits(),
) : Closeable {

    /**
     * Set by readCentral during construction; open rejects any entry data that would run past it.
     */
    private var cdOffset = 0L
    /**
     * NOFOLLOW_LINKS asks the provider not to follow a symbolic link at the path itself.
     */
    private val ch: FileChannel = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
    private val fileSize = ch.size()

    val entries: List<ZipItem>
    val totalBytes: Long

    /**
     * The object never reaches the caller if reading fails, so the channel must be closed here or
     * it would leak.
     */
    init {
        try {
            entries = readCentral()
            totalBytes = entries.sumOf { it.size }
        } catch (e: Exception) {
            ch.close()
            throw e
        }
    }

    override fun close() = ch.close()

    /**
     * Reads exactly len bytes at an absolute offset and returns them ready to read in
     * little-endian order. The loop repeats because a channel read may return fewer bytes than
     * asked.
     */
    private fun buf(offset: Long, len: Int): ByteBuffer {
        if (offset < 0 || len < 0 || offset + len > fileSize) throw ZipRejectedException("Damaged zip")
        val b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
        var pos = offset
        while (b.hasRemaining()) {
            val n = ch.read(b, pos)
            if (n < 0) throw ZipRejectedException("Damaged zip")
            pos += n
        }
        b.flip()
        return b
    }

    /**
     * Widens to unsigned, so a stored 0xFFFF reads as 65535 instead of -1. u32 does the same for
     * 4-byte fields.
     */
    private fun u16(b: ByteBuffer) = b.short.toInt() and 0xFFFF
    private fun u32(b: ByteBuffer) = b.int.toLong() and 0xFFFFFFFFL

    private fun readCentral(): List<ZipItem> {
        if (fileSize < 22) throw ZipRejectedException("Not a zip")
        // The end record is 22 bytes plus a comment of up to 65535 bytes, so only that tail is
        // searched. For a 100-byte file, tail is 100 and the scan starts at index 78.
        val tail = minOf(fileSize, (22 + 65535).toLong()).toInt()
        val tailBuf = buf(fileSize - tail, tail)

        var eocd = -1
        // Scanning backward finds the signature nearest the end of the file.
        for (i in tail - 22 downTo 0) {
            if (tailBuf.getInt(i) == 0x06054b50) { eocd = i; break }
        }
        if (eocd < 0) throw ZipRejectedException("Not a zip")

        tailBuf.position(eocd + 4)
        // The unnamed u16 is the entry count on this disk; total is the count over the whole
        // archive.
        val disk = u16(tailBuf); val diskCd = u16(tailBuf); u16(tailBuf)
        var total = u16(tailBuf).toLong()
        var cdSize = u32(tailBuf); cdOffset = u32(tailBuf)
        if (disk != 0 || diskCd != 0) throw ZipRejectedException("Split zip not supported")
        // A field at its maximum value means the real value is in the Zip64 record. That record is
        // found through the 20-byte locator lying just before the end record, at absolute offset
        // fileSize - tail + eocd - 20.
        if (total == 0xFFFF.toLong() || cdOffset == 0xFFFFFFFFL || cdSize == 0xFFFFFFFFL) {
            val loc = buf(fileSize - tail + eocd - 20, 20)
            if (loc.int != 0x07064b50) throw ZipRejectedException("Damaged zip")
            loc.int; val z64Off = loc.long
            val z = buf(z64Off, 56)
            if (z.int != 0x06064b50) throw ZipRejectedException("Damaged zip")
            // Skips the record size, the two version fields, the two disk numbers and the per-disk
            // count, which leaves the total, size and offset. These fields add up to the 56 bytes
            // read.
            z.long; z.short; z.short; z.int; z.int; z.long
            total = z.long; cdSize = z.long; cdOffset = z.long
        }
        if (total < 0 || total > limits.maxEntries) throw ZipRejectedException("Too many files in zip")
        // The 64 MiB cap keeps the single buffer allocation and the toInt conversion bounded.
        if (cdSize < 0 || cdSize > 64L * 1024 * 1024 || cdOffset < 0 || cdOffset + cdSize > fileSize)
            throw ZipRejectedException("Damaged zip")

        val central = buf(cdOffset, cdSize.toInt())
        val out = ArrayList<ZipItem>(total.toInt())
        // One map serves two checks: the duplicate check below, and the file-versus-folder pass
        // after the loop.
        val seen = HashMap<String, Boolean>() // normalized -> isDir
        var totalUncompressed = 0L

        repeat(total.toInt()) {
            // 46 is the fixed size of a central header; the second u16 skipped after it is the
            // version needed.
            if (central.remaining() < 46 || central.int != 0x02014b50) throw ZipRejectedException("Damaged zip")
            val madeBy = u16(central); u16(central)
            val flags = u16(central); val method = u16(central); val dosTime = u16(central); val dosDate = u16(central)
            val crc = u32(central); var comp = u32(central); var uncomp = u32(central)
            val nameLen = u16(central); val extraLen = u16(central); val commentLen = u16(central)
            u16(central) // disk
            u16(central) // internal attrs
            val externalAttrs = u32(central); var localOff = u32(central)
            if (central.remaining() < nameLen + extraLen + commentLen) throw ZipRejectedException("Damaged zip")
            if (nameLen > limits.maxNameBytes) throw ZipRejectedException("Name too long in zip")
            val nameBytes = ByteArray(nameLen).also { central.get(it) }
            val extra = ByteArray(extraLen).also { central.get(it) }
            central.position(central.position() + commentLen)

            // Zip64 extra fields fill in whichever 32-bit field overflowed.
            if (uncomp == 0xFFFFFFFFL || comp == 0xFFFFFFFFL || localOff == 0xFFFFFFFFL) {
                val x = ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN)
                var got = false
                while (x.remaining() >= 4) {
                    val id = u16(x); val len = u16(x)
                    if (len > x.remaining()) break
                    if (id == 0x0001) {
                        val s = x.slice().order(ByteOrder.LITTLE_ENDIAN); s.limit(len)
                        if (uncomp == 0xFFFFFFFFL) { if (s.remaining() < 8) break; uncomp = s.long }
                        if (comp == 0xFFFFFFFFL) { if (s.remaining() < 8) break; comp = s.long }
                        if (localOff == 0xFFFFFFFFL) { if (s.remaining() < 8) break; localOff = s.long }
                        got = true; break
                    } else x.position(x.position() + len)
                }
                if (!got) throw ZipRejectedException("Damaged zip")
            }
            // no encryption, no methods we don't know
            if (flags and 0x1 != 0) throw ZipRejectedException("Encrypted zip not supported")
            if (method != 0 && method != 8) throw ZipRejectedException("Zip method not supported")
            // a link must never be followed
            if (madeBy shr 8 == 3) {
                val unixMode = (externalAttrs shr 16) and 0xFFFF
                if (unixMode and 0xF000 == 0xA000L) throw ZipRejectedException("Zip has links")
            }

            // Bit 11 of the flags marks the name as UTF-8.
            val useUtf8 = flags and 0x800 != 0
            val name = decodeName(nameBytes, useUtf8)
            val isDir = name.endsWith("/")
            checkName(name, isDir)
            // Trimming and lowercasing make "Dir/" and "dir", or "A.txt" and "a.TXT", collide as
            // one name.
            val key = name.trimEnd('/').lowercase()
            if (seen.containsKey(key)) throw ZipRejectedException("Zip has the same name twice")
            seen[key] = isDir

            // Only 64-bit Zip64 values can be negative here.
            if (uncomp < 0 || comp < 0 || localOff < 0) throw ZipRejectedException("Damaged zip")
            if (isDir && uncomp != 0L) throw ZipRejectedException("Damaged zip")
            totalUncompressed += uncomp
            // A negative sum catches Long overflow.
            if (totalUncompressed < 0 || totalUncompressed > limits.maxTotalBytes)
                throw ZipRejectedException("Zip too large when unpacked")
            // The local header (at least 30 bytes) and the data must both end before the central
            // directory. For example, offset 100 with 50 compressed bytes needs cdOffset of at
            // least 180.
            if (localOff + 30 + comp > cdOffset) throw ZipRejectedException("Damaged zip")

            out.add(ZipItem(name, isDir, uncomp, comp, method, crc, localOff, dosTime(dosDate, dosTime)))
        }

        // No file may share its name with a folder that another entry goes under.
        for (e in out) {
            // For "a/b/c.txt" this checks "a" and "a/b". A prefix with no entry of its own gives
            // null and passes.
            val parts = e.name.trimEnd('/').split('/')
            for (depth in 1 until parts.size) {
                val p = parts.subList(0, depth).joinToString("/").lowercase()
                val pIsDir = seen[p]
                if (pIsDir == false) throw ZipRejectedException("Zip has a file and folder of one name")
            }
        }
        return out
    }

    /** Valid UTF-8 is read as UTF-8; otherwise latin-1, unless the entry is flagged as UTF-8. */
    private fun decodeName(b: ByteArray, utf8Flag: Boolean): String {
        // REPORT makes bad bytes throw instead of being replaced, which is what lets the fallback
        // run.
        val dec = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            dec.decode(ByteBuffer.wrap(b)).toString()
        } catch (e: CharacterCodingException) {
            if (utf8Flag) throw ZipRejectedException("Bad name in zip")
            // Latin-1 maps every byte, so this step cannot fail.
            String(b, Charsets.ISO_8859_1)
        }
    }

    private fun checkName(name: String, isDir: Boolean) {
        if (name.isEmpty() || name == "/") throw ZipRejectedException("Bad name in zip")
        if (name.startsWith("/") || name.contains('\\') || name.contains('\u0000'))
            throw ZipRejectedException("Unsafe name in zip")
        // Rejects drive-letter prefixes such as "C:".
        if (name.length >= 2 && name[1] == ':' && name[0].isLetter()) throw ZipRejectedException("Unsafe name in zip")
        val body = if (isDir) name.dropLast(1) else name
        val parts = body.split('/')
        // "a/b/c" is three parts, so it is compared as depth 3.
        if (parts.size > limits.maxDepth) throw ZipRejectedException("Zip too deep")
        for (p in parts) {
            if (p.isEmpty() || p == "." || p == "..") throw ZipRejectedException("Unsafe name in zip")
            // Each path part is held to 255 bytes in UTF-8.
            if (p.toByteArray(Charsets.UTF_8).size > 255) throw ZipRejectedException("Name too long in zip")
            if (p.startsWith(LocalFileOps.PART_MARK) || p == LocalTrash.DIR) throw ZipRejectedException("Unsafe name in zip")
        }
    }

    /**
     * Unpacks DOS fields: the year from bits 9-15 counted from 1980, the month from bits 5-8, the
     * day from bits 0-4, and in the time the hour, the minute, and seconds stored halved. For
     * example, a low field of 29 gives 58 seconds. Clamping fixes a zero day or month, but an
     * impossible date such as day 31 in a short month makes LocalDateTime.of throw, which yields
     * 0.
     */
    private fun dosTime(date: Int, time: Int): Long = try {
        val y = 1980 + ((date shr 9) and 0x7F)
        val mo = ((date shr 5) and 0xF).coerceIn(1, 12)
        val da = (date and 0x1F).coerceIn(1, 31)
        val hh = ((time shr 11) and 0x1F).coerceIn(0, 23)
        val mi = ((time shr 5) and 0x3F).coerceIn(0, 59)
        val se = ((time shl 1) and 0x3E).coerceIn(0, 59)
        LocalDateTime.of(y, mo, da, hh, mi, se)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    } catch (e: Exception) { 0L }

    /**
     * Returns an entry's content stream, bounded by the compressed size from the
     * central directory and checked against its size and CRC.
     */
    fun open(e: ZipItem): InputStream {
        if (e.isDir) throw IOException("folder")
        // The local header must name the same entry as the central directory.
        val lh = buf(e.localOffset, 30)
        if (lh.int != 0x04034b50) throw ZipRejectedException("Damaged zip")
        lh.position(26)
        val nameLen = u16(lh); val extraLen = u16(lh)
        val lname = buf(e.localOffset + 30, nameLen)
        val lnameBytes = ByteArray(nameLen).also { lname.get(it) }
        // The name matches if either decoding gives the central name, since the central copy may
        // have been decoded under the UTF-8 flag.
        if (decodeName(lnameBytes, false) != e.name &&
            String(lnameBytes, Charsets.UTF_8) != e.name
        ) throw ZipRejectedException("Damaged zip")
        val dataOff = e.localOffset + 30 + nameLen + extraLen
        if (dataOff + e.compressedSize > cdOffset) throw ZipRejectedException("Damaged zip")

        val slice = ChannelSlice(ch, dataOff, e.compressedSize)
        // Inflater(true) reads raw deflate data with no zlib wrapper, as zip stores it.
        val raw = if (e.method == 0) slice else object : InflaterInputStream(slice, Inflater(true), 64 * 1024) {
            // A given Inflater is not ended by close, so its native memory is freed here.
            override fun close() { try { super.close() } finally { inf.end() } }
        }
        return Checked(raw, e)
    }

    /** Reads every entry end-to-end so the CRC check catches a bad archive. */
    fun verifyAll(cancel: CancelToken? = null) {
        // Cancellation is checked after each buffer is read, so a large entry can still be stopped
        // partway.
        val sink = ByteArray(64 * 1024)
        for (e in entries) {
            if (e.isDir) continue
            open(e).use { s -> while (s.read(sink) >= 0) cancel?.let { if (it.cancelled) throw CancelledException() } }
        }
    }

    /**
     * Uses positional reads, so the shared channel position is never moved and several slices can
     * be open at once.
     */
    private class ChannelSlice(private val ch: FileChannel, private var pos: Long, private var left: Long) : InputStream() {
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            val n = kotlin.math.min(len.toLong(), left).toInt()
            val r = ch.read(ByteBuffer.wrap(b, off, n), pos)
            // A read that returns nothing while bytes are still owed means the file is shorter
            // than the directory claims.
            if (r <= 0) throw ZipRejectedException("Damaged zip")
            pos += r; left -= r
            return r
        }
    }

    /** CRC + size guard on the decompressed stream. */
    private class Checked(private val inner: InputStream, private val e: ZipItem) : InputStream() {
        private val crc = CRC32(); private var count = 0L; private var ended = false
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // After the end has been seen once, later reads return -1 without checking again.
            if (ended) return -1
            // Inflater errors surface as ZipException and are reported as a damaged zip.
            val n = try { inner.read(b, off, len) } catch (ex: ZipException) {
                throw ZipRejectedException("Damaged zip")
            }
            if (n < 0) {
                ended = true
                // At the end, both the byte count and the CRC must match the central directory.
                if (count != e.size || crc.value != e.crc) throw ZipRejectedException("Damaged zip")
                return -1
            }
            count += n
            // Output is stopped as soon as it passes the declared size, rather than at the end of
            // the stream.
            if (count > e.size) throw ZipRejectedException("Zip entry larger than it says")
            crc.update(b, off, n)
            return n
        }
        /**
         * Closing passes down the chain, so the inflater wrapper also frees its Inflater.
         */
        override fun close() = inner.close()
    }
}
