/*
 * Scales a bitmap to fit the view, multiplies that by the current step's factor, centres it and
 * shifts it by a pan offset kept within the overflow. zoom moves between steps and clears the pan
 * at fit; touch handling adds the finger's travel from down to up to the offset.
 */
package com.dorlarex.files.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * Image view with discrete zoom steps (fit plus three presets), no pinch
 * gesture. When zoomed in, a one-finger drag pans the image, applied when the
 * finger is lifted. The image is drawn in greyscale.
 */
class ZoomImage(ctx: Context, private val bmp: Bitmap) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    }
    private val dst = RectF()

    var step = 0
        private set
    private var ox = 0f
    private var oy = 0f
    private var lastX = 0f
    private var lastY = 0f

    fun zoom(d: Int) {
        // Out-of-range requests clamp to the first or last step; when that leaves the step
        // unchanged nothing is redrawn.
        val s = (step + d).coerceIn(0, STEPS.size - 1)
        if (s == step) return
        step = s
        if (s == 0) { ox = 0f; oy = 0f }
        invalidate()
    }

    private fun scale(): Float {
        // The smaller ratio fits the whole bitmap: 2000x1000 in a 1000x1000 view gives 0.5, and
        // step 2 makes it 1.5.
        val fit = minOf(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        return fit * STEPS[step]
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Design.PAPER)
        val s = scale()
        val w = bmp.width * s
        val h = bmp.height * s
        // Pan is limited to half the overflow each way: a 1500px-wide image in a 1000px view
        // allows ox from -250 to 250, so no edge comes inside the view. The clamped value is
        // stored, so later drags build on it.
        val mx = maxOf(0f, (w - width) / 2)
        val my = maxOf(0f, (h - height) / 2)
        ox = ox.coerceIn(-mx, mx)
        oy = oy.coerceIn(-my, my)
        val left = (width - w) / 2 + ox
        val top = (height - h) / 2 + oy
        dst.set(left, top, left + w, top + h)
        c.drawBitmap(bmp, null, dst, paint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // At fit, touches are not consumed and pass on to other handlers.
        if (step == 0) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y }
            MotionEvent.ACTION_UP -> { ox += e.x - lastX; oy += e.y - lastY; invalidate() }
        }
        return true
    }

    companion object { val STEPS = floatArrayOf(1f, 2f, 3f, 4f) }
}
