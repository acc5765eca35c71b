/*
 * Draws a fixed-size, pill-shaped outline with a filled portion whose width is the used fraction
 * of the bar.
 */
package com.dorlarex.files.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout

/** Small bar showing the used fraction of a volume's space. */
class UsageBar(ctx: Context, private val used: Float) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()

    init {
        layoutParams = LinearLayout.LayoutParams(Design.dp(ctx, 96f), Design.dp(ctx, 12f))
            .also { it.leftMargin = Design.dp(ctx, 12f) }
        // Spoken text uses the raw value truncated, so 0.256 reads "25% used".
        contentDescription = "${(used * 100).toInt()}% used"
    }

    override fun onDraw(c: Canvas) {
        // The rectangle is inset by half the stroke width so the centred stroke stays inside the
        // view.
        val s = Design.dpf(context, 1.5f)
        r.set(s / 2, s / 2, width - s / 2, height - s / 2)
        p.style = Paint.Style.STROKE; p.strokeWidth = s; p.color = Design.INK
        c.drawRoundRect(r, height / 2f, height / 2f, p)
        p.style = Paint.Style.FILL
        // Clamping keeps the fill inside the bar: 0.25 on a 96dp bar fills 24dp, and 1.3 fills all
        // of it.
        r.set(0f, 0f, width * used.coerceIn(0f, 1f), height.toFloat())
        c.drawRoundRect(r, height / 2f, height / 2f, p)
    }
}
