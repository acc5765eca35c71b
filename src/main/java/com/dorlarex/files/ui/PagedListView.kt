package com.dorlarex.files.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A list that never scrolls. What fits on the screen is one page; Previous and Next
 * are pills with the page number between them.
 */
class PagedListView<T>(
    ctx: Context,
    private val rowPx: Int,
    private val bind: (T) -> android.view.View
) : LinearLayout(ctx) {
    private val rows = Design.vertical(ctx)
    private val foot = Design.horizontal(ctx)
    private var items: List<T> = emptyList()
    /**
     * perPage stays at least 1, so the page count and page index never divide by zero.
     */
    private var perPage = 1
    var page = 0; private set
    var empty: android.view.View? = null
    /** Called after Previous or Next moves to another page. */
    var onPage: (Int) -> Unit = {}
    /**
     * This is a ceiling division with at least one page. For example, 25 items at 10 per page make
     * 3 pages, and no items make 1.
     */
    val pages get() = maxOf(1, (items.size + perPage - 1) / perPage)

    init {
        orientation = VERTICAL
        // Height 0 with weight 1 gives the rows all the height the footer leaves.
        addView(rows, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(Design.hairline(ctx))
        foot.setPadding(Design.dp(ctx, 8f), 0, Design.dp(ctx, 8f), 0)
        addView(foot, LayoutParams(LayoutParams.MATCH_PARENT, Design.dp(ctx, 56f)))
        // Pages are re-fitted only when the rows' height changes. fit() is posted so it runs after
        // this layout pass.
        rows.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
            if (b - t != ob - ot) post { fit() }
        }
    }

    /** Replaces the items. The page goes back to the first one unless keepPage is set. */
    fun setItems(list: List<T>, keepPage: Boolean = false) {
        items = list
        if (!keepPage) page = 0
        render()
    }

    /** Move so that this item is on the page being shown. */
    fun showItem(index: Int) { if (index >= 0) { page = index / perPage; render() } }

    private fun fit() {
        val h = rows.height.takeIf { it > 0 } ?: return
        // Each row is counted together with one hairline.
        val unit = maxOf(1, Design.dp(context, 1f))
        // n rows and n-1 hairlines fit when n*rowPx + (n-1)*unit <= h. For example, h=500,
        // rowPx=48 and unit=2 give 502/50 = 10 rows.
        val fit = maxOf(1, (h + unit) / (rowPx + unit))
        if (fit == perPage) return
        // Showing more of the list should not throw you back to its top.
        val first = page * perPage
        perPage = fit
        // The old first item stays in view. Item 20 at 12 per page lands on page 1.
        page = first / perPage
        render()
    }

    /**
     * onPage fires only from Previous and Next, never from setItems, showItem or fit.
     */
    fun next() { if (page < pages - 1) { page++; render(); onPage(page) } }
    fun prev() { if (page > 0) { page--; render(); onPage(page) } }

    fun render() {
        // Clamps the page after the list shrinks or keepPage leaves it past the end.
        page = page.coerceIn(0, pages - 1)
        rows.removeAllViews()
        if (items.isEmpty()) {
            // The empty view is taken from its old parent first, since a view can have only one
            // parent.
            empty?.let { (it.parent as? ViewGroup)?.removeView(it); rows.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        } else {
            val from = page * perPage
            val until = minOf(items.size, from + perPage)
            for (i in from until until) {
                rows.addView(bind(items[i]), LayoutParams(LayoutParams.MATCH_PARENT, rowPx))
                // No hairline after the last row of the page or of the list.
                if (i < from + perPage - 1 && i < items.size - 1) rows.addView(Design.hairline(context))
            }
        }

        foot.removeAllViews()
        val back = page > 0; val fwd = page < pages - 1
        // The pills are rebuilt on each render, and each one is disabled at its end of the list.
        foot.addView(Design.pill(context, "Previous", false, Design.Icon.PREV, back, 44f) { prev() })
        foot.addView(Design.text(context, "${page + 1} of $pages", 16f, 500).also {
            it.gravity = android.view.Gravity.CENTER; it.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 0.8f)
        })
        foot.addView(Design.pill(context, "Next", false, Design.Icon.NEXT, fwd, 44f) { next() })
    }
}
