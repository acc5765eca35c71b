/*
 * A full-width strip of fixed height that starts hidden. set replaces all buttons at once, spaces
 * each one after the first, and shows the strip only for a non-empty list.
 */
package com.dorlarex.files.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** Horizontal strip of action buttons, hidden while empty. */
class ActionRow(ctx: Context) : LinearLayout(ctx) {
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Design.PAPER)
        setPadding(Design.dp(ctx, Design.MARGIN_DP), Design.dp(ctx, 8f), Design.dp(ctx, Design.MARGIN_DP), Design.dp(ctx, 8f))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, Design.dp(ctx, Design.ACTION_DP))
        visibility = GONE
    }

    fun set(buttons: List<View>) {
        removeAllViews()
        buttons.forEachIndexed { index, button ->
            if (index > 0) {
                (button.layoutParams as? LayoutParams)?.leftMargin = Design.dp(context, 10f)
            }
            addView(button)
        }
        visibility = if (buttons.isEmpty()) GONE else VISIBLE
    }
}
