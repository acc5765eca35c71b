/*
 * Maps where the user is to the set of actions the UI may offer: local files get a fixed set, and
 * SAF providers get a set built up from their ProviderCaps flags. For a SAF provider TRASH and
 * DELETE_PERMANENT are never offered together, and neither EXTRACT nor COMPRESS is offered at all.
 */
package com.dorlarex.files.core

import com.dorlarex.files.core.Action.*

/**
 * Decides which actions exist for WHERE the user is.
 */
object ActionPolicy {

    /** Raw filesystem: everything but permanent delete. In trash only properties and permanent delete. */
    fun local(inTrash: Boolean = false): Set<Action> = when {
        // Inside trash only inspecting or removing for good is left; outside it, everything else,
        // including TRASH and COMPRESS.
        inTrash -> setOf(PROPERTIES, DELETE_PERMANENT)
        else -> Action.values().toSet() - DELETE_PERMANENT
    }

    /** A SAF provider. Anything this list does not contain is never offered. */
    fun saf(c: ProviderCaps): Set<Action> =
        // COPY reads the source, always possible
        mutableSetOf(OPEN, OPEN_WITH, SHARE, COPY, PROPERTIES, BOOKMARK).apply {
            if (c.createFolder) add(NEW_FOLDER)
            if (c.rename) add(RENAME)
            // Without a native move, MOVE is still offered when the provider can both reread and
            // delete.
            if (c.nativeMove || (c.reread && c.delete)) add(MOVE)
            // replace needs rename, reread and a recoverable delete
            if (c.rename && c.reread && c.recoverableDelete) add(REPLACE)
            // trash ONLY when the provider itself has one
            if (c.recoverableDelete) add(TRASH)
            // When there is no trash at all, deleting PERMANENTLY is the only remove the
            // provider supports.
            if (c.delete && !c.recoverableDelete) add(DELETE_PERMANENT)
            // COMPRESS is never offered here.
        }

    /** copy INTO a target is only possible on a writable provider */
    fun canCopyInto(c: ProviderCaps) = c.write
}
