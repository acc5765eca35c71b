/*
 * The choices for resolving a name collision between source and target.
 */
package com.dorlarex.files.core

/** What happens on a name collision. */
enum class Clash {
    /** both stay, nothing is overwritten */
    KEEP_BOTH,
    REPLACE,
    SKIP,
}
