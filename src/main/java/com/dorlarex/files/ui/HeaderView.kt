package com.dorlarex.files.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** Back button, title and action buttons in a 56dp bar. */
class HeaderView(ctx: Context) : LinearLayout(ctx) {

  private val back = Design.iconButton(ctx, Design.Icon.BACK, "Back") { onBack() }
  /**
   * The weight makes the title fill the space between back and the actions, pushing the actions to
   * the right edge.
   */
  private val title = Design.line(ctx, "", 24f, 700).apply { layoutParams = Design.weighted() }
  private val actions = Design.horizontal(ctx)

  var onBack: () -> Unit = {}

  init {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setBackgroundColor(Design.PAPER)
    setPadding(Design.dp(ctx, 8f), 0, Design.dp(ctx, 6f), 0)
    layoutParams = LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, Design.dp(ctx, Design.HEADER_DP)
    )
    addView(back)
    addView(title)
    addView(actions)
    // Focus landing here reads the new page's title.
    title.isAccessibilityHeading = true
  }

  fun set(text: String, showBack: Boolean, buttons: List<View>) {
    title.text = text
    // GONE frees the back button's width for the title.
    back.visibility = if (showBack) VISIBLE else GONE
    // Home has no back button to give its title a gutter; without this it sits flush
    // against the left edge, where a navigating page's text does not.
    val gutter = if (showBack) 0 else Design.dp(context, 12f)
    title.setPadding(gutter, 0, 0, 0)
    // The old buttons are detached first, so each button has only one parent, including any view
    // added again.
    actions.removeAllViews()
    buttons.forEach { actions.addView(it) }
  }
}
