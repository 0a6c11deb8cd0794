package com.pelvilor.lines

import android.view.View

/**
 * Re-applies the same items and three ints on every layout change; the new and old bounds are
 * never read.
 */
class MainActivityLayoutListener(
  private val glass: GlassView,
  private val items: List<Spread>,
  private val first: Int, private val second: Int, private val third: Int,
) : View.OnLayoutChangeListener {
  override fun onLayoutChange(
    v: View, l: Int, t: Int, r: Int, b: Int,
    ol: Int, ot: Int, or: Int, ob: Int
  ) {
    glass.set(items, first, second, third)
  }
}
