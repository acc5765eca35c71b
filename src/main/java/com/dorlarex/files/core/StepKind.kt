package com.dorlarex.files.core

/** What a step does. */
enum class StepKind {
    /** Create a directory at [StepRecord.dest]. */
    MKDIR,

    /** Copy file [StepRecord.src] via temp [StepRecord.temp] to [StepRecord.dest]. */
    COPY_FILE,

    /** Rename [StepRecord.src] to [StepRecord.dest]. */
    RENAME,

    /** Delete the source file after it was copied. */
    DELETE_SOURCE,

    /** Remove a now-empty source directory. */
    RMDIR_SOURCE,

    /** Move [StepRecord.src] into the trash. */
    TRASH,

    /** Move trash entry [StepRecord.src] back to its original path [StepRecord.dest]. */
    RESTORE,

    /** Permanently delete trash entry [StepRecord.src]. */
    DELETE_FOREVER,

    /** Unpack archive [StepRecord.src] into [StepRecord.dest]. */
    EXTRACT,

    /** Pack [StepRecord.src] into archive [StepRecord.dest]. */
    COMPRESS,
    /**
     * The semicolon closes the constant list; add new kinds above it.
     */
    ;
}
