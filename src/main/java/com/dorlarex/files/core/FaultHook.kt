/*
 * A single-method callback taking a Point, a Stage and an optional path; NONE ignores every call.
 */
package com.dorlarex.files.core

import java.nio.file.Path

/**
 * Hook for failure injection. `FaultHook.NONE` does nothing.
 */
fun interface FaultHook {
    fun at(point: Point, stage: Stage, path: Path?)
    companion object {
        val NONE = FaultHook { _, _, _ -> }
    }
}
