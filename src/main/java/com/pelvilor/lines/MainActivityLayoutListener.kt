package com.pelvilor.lines

import android.view.View

/**
 * Re-tells the same text, line counts and corner count on every layout change, so the page is
 * composed at the laid-out width; the new and old bounds are never read.
 */
class MainActivityLayoutListener(
  private val glass: GlassView,
  private val text: String,
  private val lines: Int, private val broken: Int, private val count: String,
) : View.OnLayoutChangeListener {
  override fun onLayoutChange(
    v: View, l: Int, t: Int, r: Int, b: Int,
    ol: Int, ot: Int, or: Int, ob: Int
  ) {
    glass.tell(text, lines, broken, count)
  }
}
