package com.dorlarex.files.core

/** Thrown on cancellation. */
class CancelledException : FilesException("Cancelled")
