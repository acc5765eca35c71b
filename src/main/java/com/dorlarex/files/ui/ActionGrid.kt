/*
 * Stacks action entries in horizontal rows of two equal-width cells, in the order add is called.
 * An enabled entry closes the host's sheet before running its callback. A disabled one is greyed,
 * not clickable, and announced as unavailable.
 */
package com.dorlarex.files.ui

import android.widget.LinearLayout

/** Grid of actions laid out two per row. */
class ActionGrid(private val host: FilesActivity) : LinearLayout(host) {
    private var row: LinearLayout? = null

    init {
        orientation = VERTICAL
        setPadding(Design.dp(host, 12f), Design.dp(host, 8f), Design.dp(host, 12f), Design.dp(host, 8f))
    }

    fun add(label: String, icon: Design.Icon, enabled: Boolean = true, onClick: () -> Unit) {
        // The current row is reused while it has fewer than two children; otherwise a new row is
        // appended, so the fifth call starts a third row.
        val current = row?.takeIf { it.childCount < 2 } ?: Design.horizontal(host).also {
            row = it
            addView(it, Design.matchWrap())
        }
        val action = Design.horizontal(host).apply {
            layoutParams = LayoutParams(0, Design.rowPx(host, 52f), 1f)
            setPadding(Design.dp(host, 8f), 0, Design.dp(host, 8f), 0)
        }
        val color = if (enabled) Design.INK else Design.DISABLED
        action.addView(Design.icon(host, icon, 24f, color).apply {
            (layoutParams as LayoutParams).rightMargin = Design.dp(host, 14f)
        })
        action.addView(Design.line(host, label, 16f, 400, color).apply {
            layoutParams = Design.weighted()
        })
        action.isClickable = enabled
        action.isEnabled = enabled
        action.contentDescription = if (enabled) label else "$label, not available here"
        if (enabled) action.setOnClickListener { host.closeSheet(); onClick() }
        current.addView(action)
    }
}
