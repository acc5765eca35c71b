/*
 * Capability flags; recoverableDelete and nativeMove default to false when omitted by callers.
 */
package com.dorlarex.files.core

data class ProviderCaps(
    val write: Boolean,
    val createFolder: Boolean,
    val rename: Boolean,
    val delete: Boolean,
    val reread: Boolean,
    val recoverableDelete: Boolean = false,
    val nativeMove: Boolean = false,
)
