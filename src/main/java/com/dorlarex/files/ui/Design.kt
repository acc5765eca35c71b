/*
 * Supplies one shared colour palette, dimension constants and factory functions that build plain
 * Android views in code. The colour tokens are globals that only the `dark` setter can write, so
 * every builder reads whichever palette is current when it runs, and views built earlier keep the
 * colours they were given. Each icon starts as an enum constant, `path` turns it into a stroke
 * path and an optional fill path once per IconDrawable, and the drawable scales them from a
 * 24-unit grid to its bounds each time it draws. Most builders set LinearLayout params, so they
 * expect a LinearLayout parent unless the caller replaces the params. The focus and inset helpers
 * attach listeners to a root view.
 */
package com.dorlarex.files.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Design system: high-contrast monochrome colour tokens and view builders.
 *
 * Text convention: labels built with [line] are exactly ONE line. Long strings
 * are cropped with "…" in the MIDDLE (never through the extension).
 */
object Design {
    // Colors (Default: Monochrome). `dark` swaps every token in one place; read
    // these lazily (at bind time), never into cached values.
    var dark: Boolean = false
        set(value) {
            // The setter only reassigns the tokens and redraws nothing, so views already on screen
            // keep their old colours until they are rebuilt or rebound.
            field = value
            // Literals such as 0xFFFFFFFF do not fit in an Int and are typed as Long, so toInt()
            // wraps them to the signed ARGB int that Android colour APIs take.
            val black = 0xFF000000.toInt()
            val white = 0xFFFFFFFF.toInt()
            if (value) {
                // In dark mode INK and PAPER swap: text becomes white on black surfaces, and the
                // grey tokens move toward black.
                INK = white; PAPER = black; CHROME = 0xFF0C0C0CL.toInt()
                HAIRLINE = 0xFF2A2A2AL.toInt(); OUTLINE = 0xFF3C3C3AL.toInt()
                DISABLED = 0xFF4A4A48L.toInt(); HINT = 0xFF7A7A76L.toInt()
            } else {
                // These light values match the initial values declared below, so setting dark back
                // to false restores the startup palette exactly.
                INK = 0xFF0A0A09L.toInt(); PAPER = white; CHROME = 0xFFFAFAF8L.toInt()
                HAIRLINE = 0xFFE4E2DDL.toInt(); OUTLINE = 0xFFCFCDC7L.toInt()
                DISABLED = 0xFFC6C4BEL.toInt(); HINT = 0xFFA9A7A1L.toInt()
            }
        }

    /**
     * Because of the private setters, the `dark` setter is the only code that can change these
     * tokens.
     */
    var INK: Int = 0xFF0A0A09.toInt(); private set      // primary ink / text
    var PAPER: Int = 0xFFFFFFFF.toInt(); private set   // surfaces / bg
    var CHROME: Int = 0xFFFAFAF8.toInt(); private set  // off-white chrome
    var HAIRLINE: Int = 0xFFE4E2DD.toInt(); private set// light dividers
    var OUTLINE: Int = 0xFFCFCDC7.toInt(); private set // borders
    var DISABLED: Int = 0xFFC6C4BE.toInt(); private set
    var HINT: Int = 0xFFA9A7A1.toInt(); private set    // secondary text
    const val HEADER_DP = 56f
    const val TABS_DP = 64f
    const val ACTION_DP = 64f

    // Base height of a grid row.
    const val ROW_DP = 64f
    // Minimum touch target.
    const val TAP_DP = 48f
    // Horizontal margin for all content.
    const val MARGIN_DP = 20f

    // Typography faces, picked by numeric weight in face()
    val REGULAR: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)

    /**
     * toInt() truncates, so at density 1.0 a value of 1.5 dp becomes 1 px, and anything under 1 px
     * becomes 0. That is why hairline and rounded clamp their sizes with max(1, ...).
     */
    fun dp(ctx: Context, v: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()

    /**
     * Keeps the fractional pixel value, for corner radii and canvas stroke widths, where
     * truncating would be visible.
     */
    fun dpf(ctx: Context, v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics)

    /** One grid row in pixels, scaled up when the system font scale is above 1. */
    fun rowPx(ctx: Context, baseDp: Float = ROW_DP): Int {
        // A font scale below 1 is clamped to 1, so rows grow but never shrink. For example, 60 dp
        // at a scale of 1.3 gives 78 dp, and at a scale of 0.85 it stays 60 dp.
        val scale = ctx.resources.configuration.fontScale.coerceAtLeast(1f)
        return dp(ctx, baseDp * scale)
    }

    /**
     * Weights of 700 and above give BOLD, 500–699 give MEDIUM and the rest give REGULAR. For
     * example, 600 maps to MEDIUM.
     */
    fun face(weight: Int): Typeface = when {
        weight >= 700 -> BOLD
        weight >= 500 -> MEDIUM
        else -> REGULAR
    }

    /** A vertically centred text view with tabular numerals (`tnum`). */
    fun text(ctx: Context, s: CharSequence, sizeSp: Float, weight: Int = 400, color: Int = INK) =
        TextView(ctx).apply {
            // The default `color = INK` is evaluated when text() is called, so it follows the
            // palette in effect at that moment.
            text = s
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            typeface = face(weight)
            // Turning off font padding removes the extra space above and below the glyphs, so
            // fixed row heights and vertical centring line up with the visible text.
            setIncludeFontPadding(false)
            gravity = Gravity.CENTER_VERTICAL
            // The OpenType `tnum` feature gives every digit the same width, so sizes and counts do
            // not shift sideways when their values change.
            fontFeatureSettings = "tnum"
        }

    /** A line that is CROPPED, not wrapped: long names end in "Telegra…di.jpg",
     *  keeping the extension visible. */
    fun line(ctx: Context, s: CharSequence, sizeSp: Float, weight: Int = 400, color: Int = INK) =
        text(ctx, s, sizeSp, weight, color).apply {
            maxLines = 1
            isSingleLine = true
            // Ellipsizing in the middle only takes effect because the view is single-line. For
            // example, a name too wide for the view keeps its start and its extension, with "…" in
            // the middle.
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }

    /** Vector icons drawn from paths (no emoji fallback possible) */
    enum class Icon {
        /**
         * Some constants share a drawing in `path`: TEXT/DOCUMENT, IMAGE/PICTURE, BACK/PREV,
         * NEXT/CHEVRON_RIGHT and ADD/ZOOM_IN.
         */
        FOLDER, FILE, TEXT, IMAGE, BOOK, ARCHIVE, AUDIO, LINK,
        BACK, CLOSE, CHECK, SEARCH, SELECT,
        SORT, SETTINGS, TRASH, RESTORE, COPY, MOVE, SHARE, OPEN,
        RENAME, INFO, ADD, NEW_FOLDER,
        STORAGE, CARD, DOWNLOAD, DOCUMENT, PICTURE, RECENT,
        BOOKMARK, JOB, CHEVRON_RIGHT, PREV, NEXT, MORE, LOCATION, ZOOM_IN, ZOOM_OUT,
    }

    /** A decorative icon view of the given size. */
    fun icon(ctx: Context, icon: Icon, sizeDp: Float, color: Int = INK) =
        ImageView(ctx).apply {
            // The drawable's intrinsic size equals the view's size, so the icon fills the view
            // one-to-one.
            setImageDrawable(IconDrawable(icon, dp(ctx, sizeDp), color))
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
            // Purely decorative: the real label lives on the tappable parent
            // (contentDescription), so accessibility services skip the icon.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /** Vector icon: strokes on a 24×24 artboard, `weight` is the stroke width in artboard units. */
    class IconDrawable(
        icon: Icon,
        private val sizePx: Int,
        private var tint: Int,
        private val weight: Float = 1.7f,
    ) : Drawable() {
        /**
         * Round caps and joins soften the ends and corners of the open strokes that most icons are
         * made of.
         */
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        /**
         * The paths are built once when the drawable is constructed and reused on every draw, and
         * the Icon value is not kept.
         */
        private val paths = path(icon)

        override fun getIntrinsicWidth() = sizePx
        override fun getIntrinsicHeight() = sizePx
        override fun draw(canvas: Canvas) {
            val b = bounds
            // s is the scale from the 24-unit grid to pixels, taken from the shorter side so the
            // icon stays square. For example, 60×48 px bounds give s = 2, which draws a 48×48
            // area.
            val s = minOf(b.width(), b.height()) / 24f
            // Bounds with no area give s = 0; drawing stops here rather than scaling the canvas to
            // nothing.
            if (s <= 0f) return
            stroke.color = tint; fill.color = tint
            // The width is in grid units because it is applied under canvas.scale. With s = 2, a
            // weight of 1.7 strokes 3.4 px.
            stroke.strokeWidth = weight
            val save = canvas.save()
            // Centres the square drawing area in the bounds. With the 60×48 example, the
            // horizontal offset is (60 − 48) / 2 = 6 px.
            canvas.translate(b.left + (b.width() - 24 * s) / 2f, b.top + (b.height() - 24 * s) / 2f)
            canvas.scale(s, s)
            // The stroke path is drawn first and the optional fill path second, so filled dots and
            // knobs sit on top of the lines.
            canvas.drawPath(paths.first, stroke)
            paths.second?.let { canvas.drawPath(it, fill) }
            // Restores the canvas to its saved state, undoing the translate and scale before other
            // drawables paint.
            canvas.restoreToCount(save)
        }
        /**
         * Changes the colour after creation and invalidates only when the colour actually differs,
         * which avoids needless redraws.
         */
        fun recolor(c: Int) { if (c != tint) { tint = c; invalidateSelf() } }

        /**
         * Alpha and colour filters have no effect here; recolor is the only way to change how the
         * icon is painted.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        /**
         * Reported as translucent because the icon paints only strokes and small fills, leaving
         * most of its bounds transparent.
         */
        @Deprecated("deprecated in Drawable") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * Returns a stroke path paired with a fill path, and the fill path is null unless the branch
     * sets it. The local helpers add to the shared stroke path, so compound icons call a helper
     * first and then add their own marks.
     */
    private fun path(icon: Icon): Pair<Path, Path?> {
        val st = Path(); var fl: Path? = null
        fun folder() {
            // Folder outline with a raised tab on the left, closed into a single contour.
            st.moveTo(3f, 6f); st.lineTo(3f, 19f); st.lineTo(21f, 19f); st.lineTo(21f, 8.5f)
            st.lineTo(11.5f, 8.5f); st.lineTo(9.5f, 6f); st.close()
        }
        fun page() {
            st.moveTo(6f, 3f); st.lineTo(14f, 3f); st.lineTo(19f, 8f); st.lineTo(19f, 21f)
            st.lineTo(6f, 21f); st.close()
            // The folded corner is a separate open sub-path started with moveTo, so it is not
            // joined to the page outline.
            st.moveTo(14f, 3f); st.lineTo(14f, 8f); st.lineTo(19f, 8f)
        }
        when (icon) {
            Icon.FOLDER -> folder()
            Icon.FILE -> page()
            // TEXT and DOCUMENT share one drawing: a page with three text lines, the last one
            // shorter.
            Icon.TEXT, Icon.DOCUMENT -> { page()
                st.moveTo(9f, 12f); st.lineTo(16f, 12f); st.moveTo(9f, 15f); st.lineTo(16f, 15f)
                st.moveTo(9f, 18f); st.lineTo(13.5f, 18f) }
            Icon.IMAGE, Icon.PICTURE -> {
                // addRoundRect and addCircle add closed contours of their own, so each one stays
                // separate from the lines drawn next to it.
                st.addRoundRect(RectF(3.5f, 4.5f, 20.5f, 19.5f), 1.5f, 1.5f, Path.Direction.CW)
                st.moveTo(3.5f, 16f); st.lineTo(9f, 11f); st.lineTo(13f, 15f); st.lineTo(15.5f, 12.5f)
                st.lineTo(20.5f, 17f)
                st.addCircle(15.5f, 8.5f, 1.6f, Path.Direction.CW)
            }
            Icon.BOOK -> {
                st.moveTo(12f, 6.5f); st.cubicTo(9.5f, 4.8f, 6f, 4.5f, 3.5f, 5f); st.lineTo(3.5f, 18.5f)
                st.cubicTo(6f, 18f, 9.5f, 18.3f, 12f, 20f); st.cubicTo(14.5f, 18.3f, 18f, 18f, 20.5f, 18.5f)
                st.lineTo(20.5f, 5f); st.cubicTo(18f, 4.5f, 14.5f, 4.8f, 12f, 6.5f); st.lineTo(12f, 20f) }
            Icon.ARCHIVE -> {
                st.addRoundRect(RectF(4f, 3.5f, 20f, 20.5f), 1.5f, 1.5f, Path.Direction.CW)
                st.moveTo(12f, 3.5f); st.lineTo(12f, 5f); st.moveTo(10.5f, 6.5f); st.lineTo(12f, 6.5f)
                st.moveTo(12f, 8f); st.lineTo(13.5f, 8f); st.moveTo(10.5f, 9.5f); st.lineTo(12f, 9.5f)
                st.addRoundRect(RectF(10f, 12f, 14f, 16f), 1f, 1f, Path.Direction.CW) }
            Icon.AUDIO -> {
                st.moveTo(9f, 17.5f); st.lineTo(9f, 5f); st.lineTo(19f, 3.5f); st.lineTo(19f, 15.5f)
                st.addCircle(6.5f, 17.5f, 2.5f, Path.Direction.CW)
                st.addCircle(16.5f, 15.5f, 2.5f, Path.Direction.CW) }
            Icon.LINK -> {
                st.addRoundRect(RectF(2.5f, 8.5f, 12.5f, 15.5f), 3.5f, 3.5f, Path.Direction.CW)
                st.addRoundRect(RectF(11.5f, 8.5f, 21.5f, 15.5f), 3.5f, 3.5f, Path.Direction.CW) }
            Icon.BACK, Icon.PREV -> { st.moveTo(15f, 4.5f); st.lineTo(7.5f, 12f); st.lineTo(15f, 19.5f) }
            Icon.NEXT, Icon.CHEVRON_RIGHT -> { st.moveTo(9f, 4.5f); st.lineTo(16.5f, 12f); st.lineTo(9f, 19.5f) }
            Icon.CLOSE -> { st.moveTo(5.5f, 5.5f); st.lineTo(18.5f, 18.5f); st.moveTo(18.5f, 5.5f); st.lineTo(5.5f, 18.5f) }
            Icon.CHECK -> { st.moveTo(4.5f, 12.5f); st.lineTo(9.5f, 17.5f); st.lineTo(19.5f, 6.5f) }
            Icon.SEARCH -> { st.addCircle(10.5f, 10.5f, 6f, Path.Direction.CW); st.moveTo(14.9f, 14.9f); st.lineTo(20.5f, 20.5f) }
            Icon.SELECT -> {
                st.addRoundRect(RectF(4f, 4f, 20f, 20f), 2.5f, 2.5f, Path.Direction.CW)
                st.moveTo(8f, 12.5f); st.lineTo(11f, 15.5f); st.lineTo(16.5f, 9f) }
            Icon.SORT -> {
                st.moveTo(7f, 4f); st.lineTo(7f, 20f); st.moveTo(3.5f, 16.5f); st.lineTo(7f, 20f); st.lineTo(10.5f, 16.5f)
                st.moveTo(13f, 6f); st.lineTo(21f, 6f); st.moveTo(13f, 11f); st.lineTo(19f, 11f); st.moveTo(13f, 16f); st.lineTo(17f, 16f) }
            Icon.SETTINGS -> {
                st.moveTo(4f, 6.5f); st.lineTo(20f, 6.5f); st.moveTo(4f, 12f); st.lineTo(20f, 12f); st.moveTo(4f, 17.5f); st.lineTo(20f, 17.5f)
                // The slider knobs go in the fill path, so they are drawn as solid dots over the
                // three stroked lines.
                fl = Path().apply { addCircle(9f, 6.5f, 2.2f, Path.Direction.CW)
                    addCircle(15.5f, 12f, 2.2f, Path.Direction.CW); addCircle(7.5f, 17.5f, 2.2f, Path.Direction.CW) } }
            Icon.TRASH -> {
                st.moveTo(4.5f, 6.5f); st.lineTo(19.5f, 6.5f); st.moveTo(9.5f, 6.5f); st.lineTo(9.5f, 4f); st.lineTo(14.5f, 4f); st.lineTo(14.5f, 6.5f)
                st.moveTo(6.5f, 6.5f); st.lineTo(7.5f, 20.5f); st.lineTo(16.5f, 20.5f); st.lineTo(17.5f, 6.5f)
                st.moveTo(10.5f, 10f); st.lineTo(10.5f, 17f); st.moveTo(13.5f, 10f); st.lineTo(13.5f, 17f) }
            Icon.RESTORE -> {
                // Android measures arc angles clockwise from 3 o'clock. Starting at 200° and
                // sweeping 290° leaves a gap near the upper left, where the arrowhead strokes
                // begin.
                st.addArc(RectF(4.5f, 4.5f, 19.5f, 19.5f), 200f, 290f)
                st.moveTo(3.5f, 5.5f); st.lineTo(4.4f, 9.6f); st.lineTo(8.5f, 8.7f) }
            Icon.COPY -> {
                st.addRoundRect(RectF(8.5f, 8.5f, 20f, 20f), 1.5f, 1.5f, Path.Direction.CW)
                st.moveTo(15.5f, 8.5f); st.lineTo(15.5f, 4f); st.lineTo(4f, 4f); st.lineTo(4f, 15.5f); st.lineTo(8.5f, 15.5f) }
            Icon.MOVE -> { folder()
                st.moveTo(8.5f, 13.5f); st.lineTo(15.5f, 13.5f); st.moveTo(13f, 11f); st.lineTo(15.5f, 13.5f); st.lineTo(13f, 16f) }
            Icon.SHARE -> {
                st.moveTo(12f, 3.5f); st.lineTo(12f, 15f)
                st.moveTo(8f, 7.5f); st.lineTo(12f, 3.5f); st.lineTo(16f, 7.5f)
                st.moveTo(8.5f, 11f); st.lineTo(5f, 11f); st.lineTo(5f, 20.5f); st.lineTo(19f, 20.5f); st.lineTo(19f, 11f); st.lineTo(15.5f, 11f) }
            Icon.OPEN -> {
                st.moveTo(13f, 4f); st.lineTo(20f, 4f); st.lineTo(20f, 11f)
                st.moveTo(20f, 4f); st.lineTo(11f, 13f)
                st.moveTo(17f, 14f); st.lineTo(17f, 20f); st.lineTo(4f, 20f); st.lineTo(4f, 7f); st.lineTo(10f, 7f) }
            Icon.RENAME -> {
                st.moveTo(4f, 20f); st.lineTo(4.8f, 16f); st.lineTo(15.5f, 5.3f)
                st.lineTo(18.7f, 8.5f); st.lineTo(8f, 19.2f); st.close()
                st.moveTo(13.3f, 7.5f); st.lineTo(16.5f, 10.7f) }
            Icon.INFO -> {
                st.addCircle(12f, 12f, 8.8f, Path.Direction.CW); st.moveTo(12f, 11f); st.lineTo(12f, 16.5f)
                fl = Path().apply { addCircle(12f, 7.8f, 1.2f, Path.Direction.CW) } }
            // ZOOM_IN draws the same plus sign as ADD; the two are separate branches with
            // identical paths.
            Icon.ZOOM_IN -> { st.moveTo(12f, 4.5f); st.lineTo(12f, 19.5f); st.moveTo(4.5f, 12f); st.lineTo(19.5f, 12f) }
            Icon.ZOOM_OUT -> { st.moveTo(4.5f, 12f); st.lineTo(19.5f, 12f) }
            Icon.ADD -> { st.moveTo(12f, 4.5f); st.lineTo(12f, 19.5f); st.moveTo(4.5f, 12f); st.lineTo(19.5f, 12f) }
            Icon.NEW_FOLDER -> { folder()
                st.moveTo(12f, 11f); st.lineTo(12f, 17f); st.moveTo(9f, 14f); st.lineTo(15f, 14f) }
            Icon.STORAGE -> {
                st.addRoundRect(RectF(3.5f, 6f, 20.5f, 18f), 2f, 2f, Path.Direction.CW)
                st.moveTo(3.5f, 12f); st.lineTo(20.5f, 12f)
                fl = Path().apply { addCircle(16.5f, 15f, 1.1f, Path.Direction.CW)
                    addCircle(16.5f, 9f, 1.1f, Path.Direction.CW) } }
            Icon.CARD -> {
                st.moveTo(7f, 3.5f); st.lineTo(18.5f, 3.5f); st.lineTo(18.5f, 20.5f); st.lineTo(5.5f, 20.5f); st.lineTo(5.5f, 5f); st.close()
                st.moveTo(9f, 3.5f); st.lineTo(9f, 7f); st.moveTo(12f, 3.5f); st.lineTo(12f, 7f); st.moveTo(15f, 3.5f); st.lineTo(15f, 7f) }
            Icon.DOWNLOAD -> {
                st.moveTo(12f, 3.5f); st.lineTo(12f, 15f); st.moveTo(7.5f, 10.5f); st.lineTo(12f, 15f); st.lineTo(16.5f, 10.5f)
                st.moveTo(4.5f, 20f); st.lineTo(19.5f, 20f) }
            Icon.RECENT -> {
                st.addCircle(12f, 12f, 8.8f, Path.Direction.CW); st.moveTo(12f, 6.8f); st.lineTo(12f, 12f); st.lineTo(15.6f, 14.2f) }
            Icon.BOOKMARK -> {
                st.moveTo(6.5f, 3.5f); st.lineTo(17.5f, 3.5f); st.lineTo(17.5f, 20.5f); st.lineTo(12f, 16f); st.lineTo(6.5f, 20.5f); st.close() }
            Icon.JOB -> {
                st.moveTo(4f, 8f); st.lineTo(18f, 8f); st.moveTo(14.5f, 4.5f); st.lineTo(18f, 8f); st.lineTo(14.5f, 11.5f)
                st.moveTo(20f, 16f); st.lineTo(6f, 16f); st.moveTo(9.5f, 12.5f); st.lineTo(6f, 16f); st.lineTo(9.5f, 19.5f) }
            Icon.MORE -> {
                // MORE adds nothing to the stroke path, so only the three filled dots appear.
                fl = Path().apply { addCircle(5.5f, 12f, 1.7f, Path.Direction.CW)
                    addCircle(12f, 12f, 1.7f, Path.Direction.CW); addCircle(18.5f, 12f, 1.7f, Path.Direction.CW) } }
            // LOCATION reuses the folder outline and adds a stroked circle inside it.
            Icon.LOCATION -> { folder(); st.addCircle(12f, 13.5f, 2.2f, Path.Direction.CW) }
        }
        return st to fl
    }

    fun iconButton(ctx: Context, icon: Icon, label: String, sizeDp: Float = 23f,
                   enabled: Boolean = true, onClick: () -> Unit) =
        ImageView(ctx).apply {
            // When disabled, the icon takes the DISABLED colour, and no click listener is attached
            // further down.
            setImageDrawable(IconDrawable(icon, dp(ctx, sizeDp), if (enabled) INK else DISABLED))
            // CENTER draws the icon at its intrinsic size in the middle of the larger tap box,
            // without scaling it.
            scaleType = ImageView.ScaleType.CENTER
            // 48 dp minimum touch target, independent of the icon size.
            layoutParams = LinearLayout.LayoutParams(dp(ctx, TAP_DP), dp(ctx, TAP_DP))
            // With isEnabled false, the view also reports itself as disabled to accessibility
            // services.
            isClickable = enabled; isFocusable = enabled; isEnabled = enabled
            contentDescription = label
            if (enabled) setOnClickListener { onClick() }
        }

    /** Rounded rectangle with an optional stroke, at least 1 px wide */
    fun rounded(ctx: Context, fill: Int, strokeColor: Int? = null, radiusDp: Float = 10f,
                strokeDp: Float = 1f) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // The radius uses the fractional dp value, while the stroke width below uses truncated
        // whole pixels.
        cornerRadius = dpf(ctx, radiusDp)
        setColor(fill)
        // The stroke width is clamped to at least 1 px, so a thin stroke on a low-density screen
        // does not truncate to 0 and vanish.
        if (strokeColor != null) setStroke(max(1, dp(ctx, strokeDp)), strokeColor)
    }

    fun hairline(ctx: Context) = View(ctx).apply {
        setBackgroundColor(HAIRLINE)
        // Full width and at least 1 px tall, for the same truncation reason as in rounded.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dp(ctx, 1f)))
    }

    fun spacer(ctx: Context, weight: Float = 1f) = View(ctx).apply {
        // A zero width with a weight makes this view take all the space left over in a horizontal
        // LinearLayout, pushing later siblings to the end.
        layoutParams = LinearLayout.LayoutParams(0, 1, weight)
    }

    fun gap(ctx: Context, heightDp: Float) = View(ctx).apply {
        // Gives a fixed vertical gap in a vertical LinearLayout. The 1 px width is nominal.
        layoutParams = LinearLayout.LayoutParams(1, dp(ctx, heightDp))
    }

    fun vertical(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun horizontal(ctx: Context) = LinearLayout(ctx).apply {
        // Children are centred vertically, so icons, text and toggles of different heights line up
        // on one axis.
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    fun matchWrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * A zero width with a weight lets the view share leftover horizontal space in proportion to
     * its weight.
     */
    fun weighted(weight: Float = 1f) = LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)

    /**
     * These params are for a FrameLayout parent, unlike the LinearLayout params the other helpers
     * return.
     */
    fun fill() = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    // ── Content helpers ──────────────

    fun sectionLabel(ctx: Context, s: String) = text(ctx, s, 15f, 700).apply {
        // Padding uses the shared horizontal margin, with more space above than below so the label
        // sits closer to the content it introduces.
        setPadding(dp(ctx, MARGIN_DP), dp(ctx, 18f), dp(ctx, MARGIN_DP), dp(ctx, 8f))
    }

    fun para(ctx: Context, s: String, sizeSp: Float = 16f, weight: Int = 400) = text(ctx, s, sizeSp, weight).apply {
        setPadding(dp(ctx, MARGIN_DP), dp(ctx, 10f), dp(ctx, MARGIN_DP), dp(ctx, 10f))
        // Replaces the vertical centring from text() with START, so multi-line paragraphs align to
        // the start and wrap normally.
        gravity = Gravity.START
        setLineSpacing(0f, 1.2f)
    }

    /** Pill action button, fixed height (default 48), fully rounded ends, INK fill when
     *  filled and enabled, bordered otherwise. */
    fun pill(ctx: Context, label: String, filled: Boolean, icon: Icon? = null,
             enabled: Boolean = true, heightDp: Float = 48f, labelSp: Float = 16f,
             onClick: () -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        setPadding(dp(ctx, 14f), 0, dp(ctx, 14f), 0)
        // Zero width with weight 1 means pills placed side by side in a horizontal LinearLayout
        // split the width equally.
        layoutParams = LinearLayout.LayoutParams(0, dp(ctx, heightDp), 1f)
        // Content colour: DISABLED when disabled, PAPER on an INK fill, and INK on an outlined
        // pill.
        val onColor = if (!enabled) DISABLED else if (filled) PAPER else INK
        // Filled and enabled means an INK fill with no stroke. Otherwise the fill is PAPER with an
        // INK or DISABLED border. A radius of half the height rounds the ends fully: 48 dp gives
        // 24 dp.
        background = rounded(ctx, if (filled && enabled) INK else PAPER,
            strokeColor = if (filled && enabled) null else (if (enabled) INK else DISABLED),
            radiusDp = heightDp / 2f, strokeDp = 1.5f)
        isClickable = enabled; isFocusable = enabled; isEnabled = enabled
        contentDescription = label
        if (enabled) setOnClickListener { onClick() }
        if (icon != null) {
            addView(ImageView(ctx).apply {
                // The icon size comes from the label size in sp but is converted with dp(), so it
                // does not follow the font scale. A 16 sp label gets a 20 dp icon with a 6.4 dp
                // gap before the text.
                setImageDrawable(IconDrawable(icon, dp(ctx, labelSp * 1.25f), onColor))
                layoutParams = LinearLayout.LayoutParams(dp(ctx, labelSp * 1.25f), dp(ctx, labelSp * 1.25f)).apply { rightMargin = dp(ctx, labelSp / 2.5f) }
            })
        }
        addView(line(ctx, label, labelSp, 500, onColor))
    }

    /** Segmented selector, fixed height (default 48), selected segment INK fill. */
    fun segmented(ctx: Context, labels: List<String>, selected: Int,
                  heightDp: Float = 48f, onPick: (Int) -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, heightDp))
        labels.forEachIndexed { i, s ->
            val sel = i == selected
            // The selected segment is inverted, with PAPER text on an INK fill and a heavier
            // weight.
            val cell = text(ctx, s, 15f, if (sel) 700 else 500, if (sel) PAPER else INK).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    // Pulling each later segment left by the stroke width overlaps neighbouring
                    // borders, so the segments share a single 1.5 dp divider instead of a doubled
                    // one.
                    if (i > 0) leftMargin = -dp(ctx, 1.5f) }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE; setColor(if (sel) INK else PAPER)
                    setStroke(dp(ctx, 1.5f), INK)
                    val r = dpf(ctx, 10f)
                    // The radii run as x,y pairs for the top-left, top-right, bottom-right and
                    // bottom-left corners. The first segment rounds its left corners, the last its
                    // right, a single segment all four, and middle segments none.
                    cornerRadii = when {
                        labels.size == 1 -> floatArrayOf(r, r, r, r, r, r, r, r)
                        i == 0 -> floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
                        i == labels.size - 1 -> floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
                        else -> FloatArray(8)
                    }
                }
                isClickable = true; isSelected = sel
                // The spoken label appends ", selected" because the colour change is not exposed
                // to accessibility services.
                contentDescription = if (sel) "$s, selected" else s
                // Tapping the selected segment does nothing. The cells never change their own
                // look, so the caller must rebuild the selector with the new `selected` for the
                // change to show.
                setOnClickListener { if (i != selected) onPick(i) }
            }
            addView(cell)
        }
    }

    /** A list row: one-line crop title + optional one-line meta, optional icon,
        optional right view. Click and long-press are wired only when given and
        enabled. The row is at least rowPx(60 dp) high and grows with its text. */
    fun row(ctx: Context, title: String, sub: String = "", icon: Icon? = null,
            right: View? = null, bold: Boolean = false, enabled: Boolean = true,
            onLongClick: (() -> Unit)? = null, onClick: (() -> Unit)? = null) =
        horizontal(ctx).apply {
            // The trailing padding is smaller than the leading margin, leaving room for the
            // optional right view.
            setPadding(dp(ctx, MARGIN_DP), dp(ctx, 8f), dp(ctx, 12f), dp(ctx, 8f))
            // The minimum height grows with the font scale through rowPx, and the row can grow
            // taller than that if its text needs it.
            minimumHeight = rowPx(ctx, ROW_DP - 4f)
            layoutParams = matchWrap()
            val onLine = if (enabled) INK else DISABLED
            // The row is made clickable only when it has a handler and is enabled, so disabled
            // rows and rows without a handler do not react to taps.
            if (onClick != null && enabled) { isClickable = true; setOnClickListener { onClick() } }
            // The long-click listener returns true to consume the event, so a normal click does
            // not also fire after a long press.
            if (onLongClick != null && enabled) setOnLongClickListener { onLongClick(); true }
            // icon() always sets LinearLayout params, which makes this cast valid. The margin
            // separates the icon from the text column.
            if (icon != null) addView(icon(ctx, icon, 26f, onLine).apply { (layoutParams as LinearLayout.LayoutParams).rightMargin = dp(ctx, 16f) })
            // The weighted column takes all the width left over, which keeps the right view at the
            // end and makes long titles crop instead of pushing it off screen.
            val col = vertical(ctx).apply { layoutParams = weighted() }
            col.addView(line(ctx, title, 17f, if (bold) 700 else 400, onLine))
            // The subtitle line is added only when the text is not empty, so rows without a
            // subtitle stay a single line centred in the row.
            if (sub.isNotEmpty()) col.addView(line(ctx, sub, 14f, 400, onLine).apply { setPadding(0, dp(ctx, 5f), 0, 0) })
            addView(col)
            if (right != null) addView(right)
        }

    /** Makes root take key focus (without a highlight) and take it back whenever
     *  focus is lost entirely. */
    fun holdKeyFocus(root: ViewGroup) {
        root.isFocusable = true
        root.isFocusableInTouchMode = true
        // FOCUS_BEFORE_DESCENDANTS lets the root itself take focus before any child is offered it.
        root.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        root.defaultFocusHighlightEnabled = false
        // The first request comes here. The listener below posts its re-request so it runs after
        // the focus change has finished, and it only acts if the root is still attached and
        // nothing in its tree holds focus.
        root.requestFocus()
        // When focus is cleared, reclaim it — but only while nothing else is focused.
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, now ->
            if (now == null) root.post { if (root.isAttachedToWindow() && root.findFocus() == null) root.requestFocus() }
        }
    }

    /** Pads root by the system-bar and display-cutout insets; the bottom uses the
     *  larger of the bar inset and the keyboard (IME) inset. */
    fun insetForSystemBars(root: View) {
        // The listener overwrites the root's padding on every inset pass. It returns the insets
        // unconsumed, so child views still receive them.
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            // The keyboard inset is read separately because it only affects the bottom edge.
            val ime = insets.getInsets(WindowInsets.Type.ime())
            // For example, a 48 px navigation bar and a 900 px keyboard give 900 px of bottom
            // padding; with the keyboard closed, the padding is 48 px.
            v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            insets
        }
        // Asks for an inset pass now, so the padding is applied without waiting for the next
        // window change.
        root.requestApplyInsets()
    }

    /** On/off switch drawn as a rounded track with a round knob. */
    class Toggle(ctx: Context, on: Boolean) : View(ctx) {
        /**
         * The setter redraws only when the value changes. The view handles no touches itself, so
         * callers flip `on` from their own listeners.
         */
        var on: Boolean = on
            set(v) { if (field != v) { field = v; invalidate() } }
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()

        init {
            // Fixed size of 52×30 dp, set as LinearLayout params.
            layoutParams = LinearLayout.LayoutParams(dp(ctx, 52f), dp(ctx, 30f))
        }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val sw = dpf(context, 1.5f)
            val half = sw / 2f
            // The rectangle is inset by half the stroke width, so the border is drawn entirely
            // inside the view and is not clipped.
            r.set(half, half, w - half, h - half)
            p.style = Paint.Style.FILL
            p.color = if (on) INK else PAPER
            // A radius of half the height gives the track fully round ends.
            val rad = h / 2f
            c.drawRoundRect(r, rad, rad, p)
            p.style = Paint.Style.STROKE
            p.strokeWidth = sw
            p.color = INK
            c.drawRoundRect(r, rad, rad, p)
            p.style = Paint.Style.FILL
            // The knob colour is the opposite of the track fill, so the knob stays visible in both
            // states.
            p.color = if (on) PAPER else INK
            // The knob's centre sits one track radius in from the active end. At 30 dp tall, the
            // track radius is 15 dp and the knob radius is 15 − 5 = 10 dp.
            val cx = if (on) w - rad else rad
            c.drawCircle(cx, rad, rad - dpf(context, 5f), p)
        }
    }
}
