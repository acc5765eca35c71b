/*
 * Abstracts a document tree addressed by string document ids. Create, open, rename and delete take
 * ids, and create and rename return ids. caps reports which operations the backend supports.
 */
package com.dorlarex.files.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface TreeBackend {
    val caps: ProviderCaps

    @Throws(IOException::class)
    fun openRead(doc: String): InputStream

    @Throws(IOException::class)
    fun openWrite(doc: String): OutputStream

    @Throws(IOException::class)
    fun createFile(
        parent: String,
        name: String,
        mime: String,
    ): String

    @Throws(IOException::class)
    fun createFolder(
        parent: String,
        name: String,
    ): String

    /**
     * The returned id may differ from doc and is the one callers use afterwards.
     */
    @Throws(IOException::class)
    fun rename(
        doc: String,
        name: String,
    ): String

    @Throws(IOException::class)
    fun delete(doc: String)

    fun exists(
        parent: String,
        name: String,
    ): Boolean
}
