package com.dorlarex.files.core

/** The source was changed while its data was being copied. */
class SourceChangedException(
    message: String = "Source changed while copying",
) : FilesException(message)
