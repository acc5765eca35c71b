/*
 * Kinds of file jobs, kept separate from Action, which lists UI commands.
 */
package com.dorlarex.files.core

enum class JobKind { COPY, MOVE, TRASH, RESTORE, DELETE, EXTRACT, COMPRESS }
