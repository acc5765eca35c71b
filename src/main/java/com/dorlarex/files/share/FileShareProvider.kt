/*
 * Serves files on known volumes to other apps for reading only, through content URIs. uriFor turns
 * an absolute path into "v", the volume id and one segment per path element. resolve reverses
 * that: it rejects malformed segments, rebuilds the path under the volume root, then runs the
 * policy, file-type and real-path checks. getType, query and openFile each go through resolve, so
 * any failed check surfaces as null or FileNotFoundException, and every write method throws.
 */
package com.dorlarex.files.share

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.dorlarex.files.core.Stat
import com.dorlarex.files.data.Mime
import com.dorlarex.files.data.Volumes
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Read-only provider serving regular files that lie inside a known volume,
 * addressed as content://AUTHORITY/v/<volume id>/<relative path>.
 */
class FileShareProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.dorlarex.files.share"

        /** Builds a content URI for a path. Null when the path lies on no known volume. */
        fun uriFor(ctx: Context, path: String): Uri? {
            // normalize collapses "." and ".." before the volume lookup, so "/a/b/../c" becomes
            // "/a/c".
            val target = Paths.get(path).toAbsolutePath().normalize()
            val volume = Volumes.of(ctx, target) ?: return null
            val rel = volume.root.toPath().relativize(target)
            return Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("v").appendPath(volume.id).apply {
                    // Each element is appended separately so Uri.Builder encodes it on its own;
                    // "docs/a b.txt" becomes ".../docs/a%20b.txt".
                    for (p in rel) appendPath(p.toString())
                }.build()
        }
    }

    private fun resolve(uri: Uri): File? {
        val ctx = context ?: return null
        if (uri.authority != AUTHORITY) return null
        val segs = uri.pathSegments
        // Three segments at minimum ("v", volume id, one name), so a URI naming only a volume root
        // resolves to null.
        if (segs.size < 3 || segs[0] != "v") return null
        // Reject empty, "." and ".." segments and ones holding a separator or NUL.
        for (part in segs.drop(1)) {
            if (part.isEmpty() || part == "." || part == ".." ||
                part.contains('/') || part.contains('\u0000')) return null
        }
        val volume = Volumes.list(ctx).find { it.id == segs[1] } ?: return null
        var path: Path = volume.root.toPath()
        // No segment can be "..", so the built path stays under the root by its names alone.
        for (part in segs.drop(2)) path = path.resolve(part)
        // Re-run the volume policy per URI, accept only regular non-symlink
        // files, then re-check that the canonical path stays in the volume.
        return try {
            // Any exception from the policy, stat or toRealPath is caught below and gives null,
            // the same as a rejected URI.
            val checked = Volumes.policy(ctx).check(path)
            val stat = Stat.of(checked) ?: return null
            if (!stat.isFile || stat.isLink) return null
            // toRealPath also follows links in parent directories, which the link check on the
            // file itself does not cover.
            val real = checked.toRealPath()
            // Path.startsWith compares whole name elements, so root "/x/vol" does not match
            // "/x/vol2/f"; both sides are real paths.
            if (!real.startsWith(volume.root.toPath().toRealPath())) return null
            real.toFile()
        } catch (e: Exception) { null }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = resolve(uri)?.let { Mime.of(it.name) }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? {
        val file = resolve(uri) ?: return null
        // A null projection gives both columns. Other names are dropped, so a projection of only
        // unknown columns yields a zero-column, one-row cursor.
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        val cursor = MatrixCursor(columns.toTypedArray(), 1)
        cursor.addRow(columns.map {
            if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length()
        })
        return cursor
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The mode must equal "r" exactly; "rw" or "rt" throws SecurityException before any
        // lookup.
        if (mode != "r") throw SecurityException("Read only")
        val file = resolve(uri) ?: throw FileNotFoundException("Not available")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()
    override fun delete(
        uri: Uri, selection: String?, selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()
}
