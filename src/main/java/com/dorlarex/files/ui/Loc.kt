package com.dorlarex.files.ui

/** Where the active pane is. */
sealed class Loc {
    data class Local(val path: String) : Loc()
    /** A document tree plus the trail of documents down to the current one. */
    data class Saf(val tree: String, val trail: List<Pair<String, String>>, val provider: String) : Loc() {
        /**
         * The trail must not be empty, as last() throws on an empty list. The current document is
         * the first element of its last entry.
         */
        val doc: String get() = trail.last().first
    }
    /** A zip treated as a folder: the container file plus the current path inside it. */
    data class Zip(val zip: String, val inner: String) : Loc()
    object Recent : Loc()
    object Bookmarks : Loc()
    /** Search results for [query] rooted at [base]. */
    data class Search(val base: Loc, val query: String) : Loc()
}
