/*
 * Command identifiers that ActionPolicy filters into the set offered for each location.
 */
package com.dorlarex.files.core

/**
 * Every command the UI can offer.
 */
enum class Action {
    OPEN, OPEN_WITH, SHARE, NEW_FOLDER, RENAME, COPY, MOVE, TRASH,
    DELETE_PERMANENT, REPLACE, PROPERTIES, COMPRESS, EXTRACT, BOOKMARK,
}
