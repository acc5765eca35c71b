/*
 * Signals too little free space and carries a default message.
 */
package com.dorlarex.files.core

class NoSpaceException(message: String = "Not enough space") : FilesException(message)
