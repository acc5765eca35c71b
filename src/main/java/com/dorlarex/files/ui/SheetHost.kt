/*
 * Keeps the open sheets as a stack of layers over the activity's column. Each layer fills the
 * root, dims what is under it and takes every tap, so the page below gets none while a sheet is
 * open; the sheet sits at the bottom of its layer.
 */
package com.dorlarex.files.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

class SheetHost(private val root: FrameLayout, private val column: LinearLayout) {
    private val layers = ArrayList<FrameLayout>()

    /** Called after every open or close. */
    var onChange: () -> Unit = {}

    val isOpen: Boolean get() = layers.isNotEmpty()

    /** The sheet on top, or null when none is open. */
    val top: View? get() = layers.lastOrNull()?.getChildAt(0)

    fun open(v: View) {
        val layer = FrameLayout(root.context).apply {
            setBackgroundColor(SCRIM)
            // A tap outside the sheet lands here: a Sheet with a scrim is dismissed, anything
            // else just swallows it.
            isClickable = true
            setOnClickListener { (v as? Sheet)?.takeIf { it.scrim }?.onDismiss?.invoke() }
            addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        layers.add(layer)
        root.addView(layer, Design.fill())
        changed()
    }

    /** Closes the top sheet. */
    fun close() {
        if (layers.isEmpty()) return
        root.removeView(layers.removeAt(layers.lastIndex))
        changed()
    }

    fun closeAll() {
        if (layers.isEmpty()) return
        layers.forEach { root.removeView(it) }
        layers.clear()
        changed()
    }

    private fun changed() {
        // The page under a sheet is out of reach for key focus and accessibility too.
        column.descendantFocusability =
            if (isOpen) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_BEFORE_DESCENDANTS
        column.importantForAccessibility =
            if (isOpen) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        onChange()
    }

    companion object {
        /** Black at 50%, the same in both palettes. */
        private const val SCRIM = 0x80000000.toInt()
    }
}
