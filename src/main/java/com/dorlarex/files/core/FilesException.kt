package com.dorlarex.files.core

import java.io.IOException

/**
 * The common error type shown to the user. The source remains in the cause.
 */
open class FilesException(message: String, cause: Throwable? = null) : IOException(message, cause)
