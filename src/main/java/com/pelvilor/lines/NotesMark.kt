/*
 * Draws two music notes that keep redrawing while motion is allowed, each bobbing and rotating on
 * its own eased period. Calling pulse scales both notes up briefly. The notes use full ink while
 * open, pressed or within 2.5 s of a pulse, and faded soft ink otherwise. When still is set, the
 * notes stay fixed and redrawing stops once the pulse window ends.
 */
package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.text.TextPaint
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

/** Two gentle music notes that bob and lean. */
class NotesMark(context: Context, val look: SongLook) : View(context) {

  var open: Boolean = false
    set(v) { field = v; invalidate() }

  private val dp = resources.displayMetrics.density
  private val still = stillOf(context)
  private val t0 = SystemClock.uptimeMillis()
  private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = look.type.serif }
  /**
   * Minus one means no pulse yet, which keeps pt at 9 so there is no swell or highlight.
   */
  private var pulseAt = -1L

  /** Starts a short swell of the notes. */
  fun pulse() {
    pulseAt = SystemClock.uptimeMillis()
    invalidate()
  }

  init {
    contentDescription = "A song"
    isClickable = true
    isFocusable = true
  }

  /**
   * Redraws when the pressed state changes, since the colour depends on isPressed.
   */
  override fun drawableStateChanged() {
    super.drawableStateChanged()
    invalidate()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
    setMeasuredDimension((48 * dp).toInt(), (36 * dp).toInt())

  override fun onDraw(cv: Canvas) {
    val sp = (SystemClock.uptimeMillis() - t0) / 1000.0

    // Reaction: a sine swell up to 1.35x over 0.9 s after a pulse.
    val pt = if (pulseAt > 0) (SystemClock.uptimeMillis() - pulseAt) / 900.0 else 9.0
    val react = if (pt < 1.0 && !still) 1.0 + 0.35 * sin(pt * PI) else 1.0
    val active = open || isPressed || pt < 2.5
    tp.color = if (active) look.ink else PrintView.alpha(look.soft, 0.5)
    tp.textSize = 19 * dp
    val baseY = height * 0.72f

    cv.save()
    cv.scale(react.toFloat(), react.toFloat(), 2 * dp, baseY)
    fun bob(period: Double, delay: Double): Pair<Float, Float> {
      if (still) return 0f to 0f
      var e = ((sp + delay) / period) % 2.0
      if (e >= 1) e = 2 - e
      e = e * e * (3 - 2 * e) // easeInOut
      // The smoothstepped 0-1-0 triangle maps e=0 to 1.5 dp down and -5 degrees, and e=1 to 2 dp
      // up and 6 degrees.
      return (1.5 - 3.5 * e).toFloat() to (-5 + 11 * e).toFloat()
    }

    // Each note drifts and leans on its own period.
    run {
      val (dy, deg) = bob(3.4, 0.0)
      cv.save()
      cv.rotate(deg, 6 * dp, baseY); cv.drawText("♪", 0f, baseY + dy * dp, tp)
      cv.restore()
    }
    run {
      tp.textSize = 16.34f * dp
      val (dy, deg) = bob(4.1, 1.7)
      cv.save()
      cv.rotate(deg, 17 * dp, baseY); cv.drawText("♫", 13 * dp, baseY + dy * dp, tp)
      cv.restore()
    }
    cv.restore()
    if (!still || pt < 2.5) postInvalidateOnAnimation()
  }
}
