package com.dorlarex.files.data

import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Identifier for a file across sources, encoded as a string key.
 *   l|<path>           local storage path
 *   s|<tree>|<doc>     SAF document (tree and document)
 *   z|<zip>|<inner>    a file inside a zip (inner = path within archive)
 */
sealed class Ref {
    abstract val key: String

    data class Local(val path: String) : Ref() {
        override val key: String
            get() = "l|" + enc(path)
    }

    data class Saf(val tree: String, val doc: String) : Ref() {
        override val key: String
            get() = "s|" + enc(tree) + "|" + enc(doc)
    }

    data class InZip(val zip: String, val inner: String) : Ref() {
        override val key: String
            get() = "z|" + enc(zip) + "|" + enc(inner)
    }

    companion object {
        /**
         * URLEncoder escapes '|' as %7C, so an encoded field never contains the separator and
         * parse can split on it safely.
         */
        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
        private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

        fun parse(key: String): Ref? {
            val p = key.split('|')
            return try {
                when (p[0]) {
                    "l" -> Local(dec(p[1]))
                    "s" -> Saf(dec(p[1]), dec(p[2]))
                    "z" -> InZip(dec(p[1]), dec(p[2]))
                    else -> null
                }
            } catch (_: Exception) {
                // Too few fields or a bad percent escape both end here as null; extra fields are
                // ignored.
                null
            }
        }
    }
}
