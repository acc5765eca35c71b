package com.dorlarex.files.core

/** One entry of a zip, with the offsets needed for a random-access read. */
data class ZipItem(
    val name: String,
    val isDir: Boolean,
    val size: Long,        // uncompressed
    val compressedSize: Long,
    val method: Int,
    val crc: Long,
    val localOffset: Long, // start of the local file header
    val modified: Long,    // epoch millis, 0 if the zip stored none
)
