package com.dorlarex.files.core

/** A job stopped with part of its work already done and left as is. */
class PartialLeftException(message: String) : FilesException(message)
