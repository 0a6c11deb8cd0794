/*
 * Draws a centred three-bar menu mark in ink with a rounded, density-scaled stroke.
 */
package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class MenuMark(context: Context) : View(context) {
  private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
  var ink = PrintView.INK

  init {
    contentDescription = Copy.MENU
  }

  override fun onDraw(cv: Canvas) {
    val dp = resources.displayMetrics.density
    p.color = ink
    p.strokeWidth = 1.7f * dp
    val cx = width / 2f
    val cy = height / 2f
    for (i in -1..1) {
      val y = cy + i * 5.5f * dp
      val xl = 9 * dp
      val xs = 5 * dp
      // Bars sit 5.5 dp apart and span 18 dp; the bottom one ends 5 dp short, so at density 2 it
      // runs from cx-18 to cx+8 px.
      cv.drawLine(cx - xl, y, cx + xl - if (i == 1) xs else 0f, y, p)
    }
  }
}
