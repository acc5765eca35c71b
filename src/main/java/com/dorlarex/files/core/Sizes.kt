package com.dorlarex.files.core

import java.util.Locale

/** Size formatting in decimal units, and item counts. */
object Sizes {
    fun format(bytes: Long): String {
        if (bytes < 1000) return "$bytes"
        val units = arrayOf("kB", "MB", "GB", "TB")
        var i = 0
        var v = bytes / 1000.0
        // 999.5 and up would print as "1000", so it moves to the next unit.
        while (v >= 999.5 && i < units.lastIndex) { v /= 1000.0; i++ }
        val s = if (v < 10) "%.1f".format(Locale.US, v) else "%.0f".format(Locale.US, v)
        return "${s.removeSuffix(".0")} ${units[i]}"
    }

    fun items(n: Int): String = if (n == 1) "1 item" else "$n items"
}
