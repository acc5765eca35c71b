/*
 * What sort of thing an entry is, for its icon, the type filters and how it opens.
 */
package com.dorlarex.files.data

enum class Kind { FOLDER, BOOK, TEXT, IMAGE, AUDIO, ARCHIVE, DOCUMENT, OTHER }
