package com.pelvilor.lines

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/**
 * A held photograph with a veil over its glass that clears over SLOW seconds; shaking speeds it up.
 */
class HeldView(context: Context, val bmp: Bitmap, val glassTop: Float, val glassH: Float, val glassX: Float) : View(context) {
  /**
   * With `still` set, progress starts at 1, so the veil is never drawn.
   */
  val still = stillOf(context)                                   // read once, kept
  var progress = if (still) 1.0 else 0.0                         // 0 = just held -> 1 = veil gone
  var shaken = 0.0            // pending shake, spent to speed up the progress
  var ground = PrintView.GROUND

  var paper = Paper.BRIGHT
  private var last = SystemClock.uptimeMillis()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val veil = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun onMeasure(w: Int, h: Int) {
    val mw = MeasureSpec.getSize(w)
    // Height follows the bitmap's aspect ratio at the given width.
    setMeasuredDimension(mw, (mw * bmp.height.toDouble() / bmp.width).toInt())
  }

  override fun onDraw(cv: Canvas) {
    val now = SystemClock.uptimeMillis()
    // The first frame counts the time since the view was built.
    val dt = (now - last) / 1000.0
    last = now
    if (!still && progress < 1.0) {
      // Shake is spent at most three seconds per second, so clearing runs up to four times faster.
      val b = min(shaken, 3 * dt)
      shaken -= b
      progress = min(1.0, progress + (dt + b) / SLOW)
    }
    cv.drawColor(ground)
    // After scaling, the glass coordinates are in bitmap pixels.
    val k = width.toFloat() / bmp.width
    cv.save(); cv.scale(k, k)
    cv.drawBitmap(bmp, 0f, 0f, paint)
    // At progress 0.5, covered ≈ 0.38.
    val covered = Math.pow(1 - progress, 1.4)                            // how much of the veil is left
    if (covered > 0.002) {
      veil.color = PrintView.alpha(paper.milk, 0.96 * covered)
      cv.drawRect(RectF(glassX, glassTop, glassX + glassH, glassTop + glassH), veil)
      // The tint is zero at both ends and peaks at covered 0.5, alpha 0.045.
      veil.color = PrintView.alpha(paper.cast, 0.18 * covered * (1 - covered))
      cv.drawRect(RectF(glassX, glassTop, glassX + glassH, glassTop + glassH), veil)
    }
    cv.restore()
    // Frames are requested only until the veil is gone.
    if (progress < 1.0) postInvalidateOnAnimation()
  }

  companion object {
    const val SLOW = 45.0       // seconds for the veil to clear
  }
}
