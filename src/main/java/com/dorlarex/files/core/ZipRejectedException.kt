package com.dorlarex.files.core

/** A zip violates a hard limit or contains an unsafe entry. */
class ZipRejectedException(message: String) : FilesException(message)
