/*
 * Shows a text file or a picture inside the app, from local storage, a granted folder or a zip.
 * The file is read off the main thread and bounded: text up to 1 MB, pictures decoded down to a
 * few megapixels. Text is split into pages that fit the sheet (Page Up/Down turn them); a picture
 * shows in a ZoomImage with zoom pills.
 */
package com.dorlarex.files.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import com.dorlarex.files.core.FilesException
import com.dorlarex.files.core.SafeZipReader
import com.dorlarex.files.data.Entry
import com.dorlarex.files.data.Kind
import com.dorlarex.files.data.Ref
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.file.Paths

class PreviewSheet(
    private val host: FilesActivity,
    private val entry: Entry,
) : Sheet(host, entry.name, true, { host.closeSheet() }), Pageable {

    /** Holds the content at a fixed height, so text pages have a known size. */
    private val area = FrameLayout(host)
    private val textView = Design.text(host, "", 15f).apply {
        typeface = Typeface.MONOSPACE
        gravity = Gravity.TOP or Gravity.START
        setPadding(Design.dp(host, Design.MARGIN_DP), Design.dp(host, 4f), Design.dp(host, Design.MARGIN_DP), 0)
    }

    /** The text as read, one string per line. */
    private var source: List<String> = emptyList()
    /** The text cut to the width, each row with the index of its source line; pages are runs of these. */
    private var rows: List<Pair<Int, String>> = emptyList()
    private var cols = 40
    private var perPage = 24
    private var page = 0
    private val pages get() = maxOf(1, (rows.size + perPage - 1) / perPage)

    init {
        body.addView(area, LayoutParams(LayoutParams.MATCH_PARENT,
            (host.resources.displayMetrics.heightPixels * 0.55f).toInt()))
        area.addView(Design.para(host, "Opening", 17f), Design.fill())
        if (entry.kind == Kind.IMAGE) host.load({ decode() }) { r ->
            r.onSuccess { showImage(it) }.onFailure { fail(it) }
        } else host.load({ readText() }) { r ->
            r.onSuccess { showText(it) }.onFailure { fail(it) }
        }
    }

    override fun pageKey(dir: Int) { if (dir > 0) next() else prev() }

    // ---- reading, off the main thread ----

    /** Opens the entry's bytes and hands them to [use], closing what it opened afterwards. */
    private fun <T> read(use: (InputStream) -> T): T = when (val r = entry.ref) {
        // The reader must stay open while its entry streams.
        is Ref.InZip -> SafeZipReader(Paths.get(r.zip)).use { z ->
            val item = z.entries.firstOrNull { it.name == r.inner } ?: throw FilesException("Not found")
            z.open(item).use(use)
        }
        else -> Actions.openEntry(host, entry).use(use)
    }

    /** All the bytes, or OutOfMemoryError (spoken as "Too large to show") past [max]. */
    private fun bytes(max: Int): ByteArray = read { s ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = s.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > max) throw OutOfMemoryError()
        }
        out.toByteArray()
    }

    private fun readText(): String = String(bytes(MAX_TEXT), Charsets.UTF_8)

    /** Decodes at a power-of-two sample size that keeps the bitmap within [MAX_PIXELS]. */
    private fun decode(): Bitmap {
        val data = bytes(MAX_IMAGE)
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) throw FilesException("Can't show this picture")
        var sample = 1
        while ((o.outWidth.toLong() / sample) * (o.outHeight.toLong() / sample) > MAX_PIXELS) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            ?: throw FilesException("Can't show this picture")
    }

    // ---- showing, on the main thread ----

    private fun fail(x: Throwable) {
        area.removeAllViews()
        area.addView(Design.para(host, host.words(x), 17f, 700), Design.fill())
    }

    private fun showImage(bmp: Bitmap) {
        val img = ZoomImage(host, bmp).apply { contentDescription = entry.name }
        area.removeAllViews()
        area.addView(img, Design.fill())
        footer(
            Design.pill(host, "Zoom out", false, Design.Icon.ZOOM_OUT) { img.zoom(-1) },
            Design.pill(host, "Zoom in", false, Design.Icon.ZOOM_IN) { img.zoom(+1) },
        )
    }

    private fun showText(text: String) {
        source = text.replace("\t", "    ").lines()
        rows = wrap(source, cols)
        area.removeAllViews()
        area.addView(textView, Design.fill())
        // Pages are re-fitted when the text view gets its size, keeping the first row in view.
        textView.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) post { fit() }
        }
        render()
    }

    private fun fit() {
        val w = textView.width - textView.paddingLeft - textView.paddingRight
        val h = textView.height - textView.paddingTop - textView.paddingBottom
        if (w <= 0 || h <= 0) return
        val c = maxOf(1, (w / textView.paint.measureText("0")).toInt())
        val p = maxOf(1, h / maxOf(1, textView.lineHeight))
        if (c == cols && p == perPage) return
        // The page that holds the same source line as before leads after the re-cut.
        val first = rows.getOrNull(page * perPage)?.first ?: 0
        cols = c; perPage = p
        rows = wrap(source, cols)
        page = maxOf(0, rows.indexOfFirst { it.first >= first }) / perPage
        render()
    }

    private fun next() { if (page < pages - 1) { page++; render() } }
    private fun prev() { if (page > 0) { page--; render() } }

    private fun render() {
        page = page.coerceIn(0, pages - 1)
        val from = page * perPage
        textView.text = rows.subList(from, minOf(rows.size, from + perPage)).joinToString("\n") { it.second }
        footer(
            Design.pill(host, "Previous", false, Design.Icon.PREV, page > 0, 44f) { prev() },
            Design.text(host, "${page + 1} of $pages", 16f, 500).apply {
                gravity = Gravity.CENTER
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 0.8f)
            },
            Design.pill(host, "Next", false, Design.Icon.NEXT, page < pages - 1, 44f) { next() },
        )
    }

    private companion object {
        const val MAX_TEXT = 1 shl 20
        const val MAX_IMAGE = 32 shl 20
        const val MAX_PIXELS = 4_000_000L

        /**
         * Cuts each line into rows of at most [cols] characters, after a space where one is in
         * the second half, and pairs each row with its line's index.
         */
        fun wrap(lines: List<String>, cols: Int): List<Pair<Int, String>> {
            val out = ArrayList<Pair<Int, String>>()
            lines.forEachIndexed { i, line ->
                var rest = line
                while (rest.length > cols) {
                    val space = rest.lastIndexOf(' ', cols - 1)
                    val cut = if (space >= cols / 2) space + 1 else cols
                    out.add(i to rest.substring(0, cut))
                    rest = rest.substring(cut)
                }
                out.add(i to rest)
            }
            return out
        }
    }
}
