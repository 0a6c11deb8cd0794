package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View

/**
 * Square view drawing a [Print] through a [Painter]. In still mode it stops
 * redrawing once every item has been shown.
 */
class GlassView(context: Context, val print: Print, val type: Type) : View(context) {
    val still = stillOf(context)
    val dp = resources.displayMetrics.density
    private val t0 = SystemClock.uptimeMillis()
    var clockFn: () -> Double = { (SystemClock.uptimeMillis() - t0).toDouble() }
    val painter = Painter(type, still, dp)
    var paper: Paper = Paper.BRIGHT
        set(v) {
            field = v; painter.paper = v; invalidate()
        }
    /** Counter text drawn in the corner. */
    var corner: String = ""

    /** Shows [text] and sets the corner counter to [count]. */
    fun tell(text: String, lines: Int, broken: Int, count: String) {
        corner = count
        // Before layout the width is 0, so 320 dp is assumed. The view is square, so the height
        // matches the width.
        val w = if (width > 0) width.toDouble() / dp else 320.0
        print.viewW = w; print.viewH = w
        print.tell(text, lines, broken)
        invalidate()
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val s = MeasureSpec.getSize(wSpec)
        // Height always follows the width spec, keeping the view square.
        setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        // A single clock reading is shared by the frame step and the drawing so both agree.
        val wall = clockFn()
        print.frame(wall)
        val side = width.toDouble() / dp
        canvas.save()
        // The painter works in dp.
        canvas.scale(dp, dp)
        painter.drawGlass(canvas, print, side, wall, Painter.Corners(corner, null, null, null))
        canvas.restore()
        // Normal mode redraws every frame. Still mode redraws until every item has a shownAt.
        val redraw = !still || print.items.any { it.shownAt == null }
        if (redraw) postInvalidateOnAnimation()
    }
}
