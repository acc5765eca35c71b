/*
 * Types by file name: a small table of common extensions, and the kind each type counts as.
 */
package com.dorlarex.files.data

object Mime {
    /** What a file of unknown type is served and shared as. */
    const val UNKNOWN = "application/octet-stream"

    /** Book types; these open in com.dorlarex.reader when it is installed. */
    val READER: Set<String> = setOf(
        "application/epub+zip", "application/pdf", "application/x-fictionbook+xml",
        "application/x-mobipocket-ebook", "application/vnd.amazon.ebook",
        "application/vnd.amazon.mobi8-ebook", "image/vnd.djvu",
        "application/vnd.comicbook+zip", "application/vnd.comicbook-rar",
    )

    private val ARCHIVES = setOf(
        "application/zip", "application/x-7z-compressed", "application/vnd.rar",
        "application/x-tar", "application/gzip",
    )

    private val DOCUMENTS = setOf(
        "application/msword", "application/rtf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.presentation",
    )

    private val TYPES = mapOf(
        "txt" to "text/plain", "log" to "text/plain", "md" to "text/markdown",
        "csv" to "text/csv", "htm" to "text/html", "html" to "text/html",
        "xml" to "text/xml", "json" to "application/json",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp",
        "heic" to "image/heic", "heif" to "image/heif", "svg" to "image/svg+xml",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac",
        "ogg" to "audio/ogg", "opus" to "audio/opus", "flac" to "audio/flac",
        "wav" to "audio/x-wav",
        "mp4" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
        "zip" to "application/zip", "7z" to "application/x-7z-compressed",
        "rar" to "application/vnd.rar", "tar" to "application/x-tar", "gz" to "application/gzip",
        "epub" to "application/epub+zip", "pdf" to "application/pdf",
        "fb2" to "application/x-fictionbook+xml", "mobi" to "application/x-mobipocket-ebook",
        "azw" to "application/vnd.amazon.ebook", "azw3" to "application/vnd.amazon.mobi8-ebook",
        "djvu" to "image/vnd.djvu", "cbz" to "application/vnd.comicbook+zip",
        "cbr" to "application/vnd.comicbook-rar",
        "doc" to "application/msword", "rtf" to "application/rtf",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "odp" to "application/vnd.oasis.opendocument.presentation",
        "apk" to "application/vnd.android.package-archive",
    )

    /** The lower-case extension, or "" when there is none (a leading dot alone is not one). */
    fun ext(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot <= 0) "" else name.substring(dot + 1).lowercase()
    }

    /** The type the name's extension gives. */
    fun of(name: String): String = TYPES[ext(name)] ?: UNKNOWN

    /** A type a provider gave wins over the name's, unless it says nothing. */
    fun of(name: String, mime: String): String =
        if (mime.isEmpty() || mime == UNKNOWN || mime == "*/*") of(name) else mime

    fun kind(name: String, mime: String): Kind {
        val type = of(name, mime)
        return when {
            type in READER -> Kind.BOOK
            type.startsWith("text/") || type == "application/json" -> Kind.TEXT
            // SVG has no bitmap to preview.
            type.startsWith("image/") && type != "image/svg+xml" -> Kind.IMAGE
            type.startsWith("audio/") -> Kind.AUDIO
            type in ARCHIVES -> Kind.ARCHIVE
            type in DOCUMENTS -> Kind.DOCUMENT
            else -> Kind.OTHER
        }
    }

    /** A zip that can be browsed as a folder. */
    fun isZip(name: String): Boolean = ext(name) == "zip"

    /** What the preview sheet shows: text and images. */
    fun previewable(name: String, mime: String): Boolean =
        kind(name, mime).let { it == Kind.TEXT || it == Kind.IMAGE }
}
