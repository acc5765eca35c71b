/*
 * Thrown when a reread copy's hash or size differs.
 */
package com.dorlarex.files.core

class VerifyException(
    message: String = "Copy did not match",
) : FilesException(message)
