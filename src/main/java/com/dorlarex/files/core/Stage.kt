package com.dorlarex.files.core

/** Stages of a file operation, naming where a failure happened. */
enum class Stage {
    // copy
    MKDIR, COPY_OPEN, COPY_CHUNK, COPY_FLUSH, COPY_VERIFY, PUBLISH,
    // move
    RENAME, DELETE_SOURCE, RMDIR_SOURCE,
    // trash
    TRASH_INFO, TRASH_MOVE, RESTORE, DELETE_FOREVER,
    // archive
    EXTRACT_ENTRY, ZIP_WRITE,
}
