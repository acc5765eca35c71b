/*
 * A panel that rises from the bottom of the screen over the page: a title, a body that callers
 * fill and an optional footer row of pills. SheetHost lays it over a dimmed backdrop.
 */
package com.dorlarex.files.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * A sheet with a [title]. With [scrim], a tap on the dimmed area outside it calls [onDismiss];
 * callers pass `{ host.closeSheet() }` there.
 */
open class Sheet(
    ctx: Context,
    title: String,
    val scrim: Boolean,
    val onDismiss: () -> Unit,
) : LinearLayout(ctx) {

    /** Where callers add their content, top to bottom. */
    val body: LinearLayout = Design.vertical(ctx)
    private val foot = Design.horizontal(ctx)

    init {
        orientation = VERTICAL
        // Rounded top corners only; the outline keeps the edge visible on a dark page.
        val r = Design.dpf(ctx, 16f)
        background = Design.rounded(ctx, Design.PAPER, Design.OUTLINE).apply {
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
        // Taps on the sheet's own blank space stop here instead of reaching the backdrop.
        isClickable = true
        setPadding(0, 0, 0, Design.dp(ctx, 16f))
        addView(Design.line(ctx, title, 20f, 700).apply {
            setPadding(Design.dp(ctx, Design.MARGIN_DP), Design.dp(ctx, 20f), Design.dp(ctx, Design.MARGIN_DP), Design.dp(ctx, 8f))
        }, Design.matchWrap())
        addView(body, Design.matchWrap())
        foot.setPadding(Design.dp(ctx, Design.MARGIN_DP), Design.dp(ctx, 16f), Design.dp(ctx, Design.MARGIN_DP), 0)
        foot.visibility = View.GONE
        addView(foot, Design.matchWrap())
    }

    /** Replaces the footer row with [views], side by side (pills share the width). */
    fun footer(vararg views: View) {
        foot.removeAllViews()
        views.forEachIndexed { i, v ->
            if (i > 0) (v.layoutParams as? LayoutParams)?.leftMargin = Design.dp(context, 12f)
            foot.addView(v)
        }
        foot.visibility = if (views.isEmpty()) View.GONE else View.VISIBLE
    }
}
