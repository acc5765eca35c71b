/*
 * Thrown by path and name checks with short messages like "Not allowed here".
 */
package com.dorlarex.files.core

class PolicyException(message: String) : FilesException(message)
