/*
 * Turns a TrashEntry into version-tagged `key=value` lines and back. Text fields are URL-encoded
 * so a newline or '=' in a path can't break the line format. The entry id is not written, so the
 * caller must pass it back to parse.
 */
package com.dorlarex.files.core

import java.net.URLDecoder
import java.net.URLEncoder

/** Encode/parse the tiny `key=value` sidecar that makes a trash entry restorable. */
object TrashManifest {
    fun format(e: TrashEntry): String = buildString {
        append("v=1\n")
        append("path=").append(enc(e.originalPath ?: "")).append('\n')
        append("name=").append(enc(e.name)).append('\n')
        append("size=").append(e.size).append('\n')
        append("time=").append(e.time).append('\n')
        append("op=").append(enc(e.operation)).append('\n')
        append("dir=").append(if (e.isDir) 1 else 0).append('\n')
    }

    /** Parse a manifest; null if it's missing/invalid. */
    fun parse(id: String, text: String): TrashEntry? {
        val m = text.lineSequence()
            .mapNotNull { line ->
                val i = line.indexOf('=')
                // Splitting at the first '=' lets values contain '='; lines with no key are
                // dropped, and a repeated key keeps its last value.
                if (i <= 0) null else line.substring(0, i) to line.substring(i + 1)
            }.toMap()
        if (m["v"] != "1") return null
        // Missing path or name rejects the manifest; an empty path means unknown again, and absent
        // numbers read as 0.
        return TrashEntry(
            id = id,
            originalPath = dec(m["path"] ?: return null).takeIf { it.isNotEmpty() },
            name = dec(m["name"] ?: return null),
            size = m["size"]?.toLongOrNull() ?: 0,
            time = m["time"]?.toLongOrNull() ?: 0,
            operation = m["op"]?.let(::dec) ?: "",
            isDir = m["dir"] == "1",
        )
    }

    /**
     * URLEncoder turns spaces into '+', which URLDecoder turns back into spaces.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
    private fun dec(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
}
