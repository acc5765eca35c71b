/*
 * Computes a SHA-256 digest as lowercase hex, together with the number of bytes read, from either
 * a stream or a file.
 */
package com.dorlarex.files.core

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** SHA-256 with a 256 KiB buffer. */
object Hash {
    const val BUFFER = 256 * 1024

    @Throws(NoSuchAlgorithmException::class)
    fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")
    /**
     * %02x on a Byte prints two digits even for negative values, so a SHA-256 digest gives 64
     * characters.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun of(input: InputStream, cancel: CancelToken? = null): Pair<String, Long> {
        val md = sha256()
        val buf = ByteArray(BUFFER)
        var total = 0L
        while (true) {
            // Checked before each read, so cancellation takes effect within one buffer.
            if (cancel?.cancelled == true) throw CancelledException()
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
            total += n
        }
        return hex(md.digest()) to total
    }

    /**
     * Only this overload closes the stream; the InputStream one leaves that to the caller.
     */
    fun of(p: Path, cancel: CancelToken? = null): Pair<String, Long> =
        Files.newInputStream(p).use { of(it, cancel) }
}
