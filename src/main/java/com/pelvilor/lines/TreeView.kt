package com.pelvilor.lines

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

/** Draws the tree. One layout from then on, until the hand's frame asks for a new one. */
class TreeView(context: Context, val hand: Hand, val tags: String) : View(context) {

    /** The paths the tree is laid out with. */
    var paths: List<String> = emptyList()
    /**
     * Kept across frames and rebuilt only when the hand asks for it.
     */
    private var layout: Tree.Layout? = null        // the tree's layout, until the hand stirs it
    val dp = resources.displayMetrics.density
    /** While set, the tip light is drawn; its opacity rides the hand. */
    var at: String? = null
    /** When the view was made. */
    private val startTime = SystemClock.uptimeMillis()
    /** Clock read in milliseconds since the view was made. */
    var clockFn: () -> Double = { (SystemClock.uptimeMillis() - startTime).toDouble() }
    /** The colour the tree is drawn in. */
    var ink = PrintView.INK
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        // The height keeps a 240:244 ratio, so a width of 480 gives a height of 488.
        setMeasuredDimension(width, (width * 244.0 / 240).toInt())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
            // The parent is kept from taking over the drag, for example to scroll.
            parent?.requestDisallowInterceptTouchEvent(true)
            // The position is a fraction of the width, 0 to 1. The max(1, …) avoids dividing by
            // zero before layout.
            hand.px = (e.x / max(1, width)).toDouble().coerceIn(0.0, 1.0)
        }
        // Returning true on DOWN is what makes the later MOVE events arrive.
        return true
    }

    override fun onDraw(cv: Canvas) {
        val now = clockFn()
        if (hand.frame(now, Sound.figures()) || layout == null) layout = hand.layout(paths, tags, at)
        val l = layout ?: return
        // Drawing happens in a space 240 units wide, scaled to the view's width.
        val s = width / 240.0f
        cv.save(); cv.scale(s, s)
        draw(cv, l, ink, if (at == null) 0.0 else Hand.tipOpacity(hand.still, System.currentTimeMillis().toDouble()).toDouble(), pen, fill)
        cv.restore()
        // Frames keep coming until the hand is still.
        if (!hand.still) postInvalidateOnAnimation()
    }

    companion object {
        // Stroke widths of the four wood levels, trunk first.
        val BW = floatArrayOf(5.0f, 3.4f, 2.2f, 1.3f)

        /** The blot, the wood, the leaves, and the tip light, drawn in any ink.
         *  A zero tip opacity keeps the tip light out. */
        fun draw(cv: Canvas, l: Tree.Layout, ink: Int, tip: Double, pen: Paint, fill: Paint) {
            fill.color = PrintView.alpha(ink, 0.8); fill.style = Paint.Style.FILL
            if (l.blot.isNotEmpty()) cv.drawPath(svgPath(l.blot.toString()), fill)
            pen.color = ink
            // Empty levels are skipped and no path is built for them.
            for (k in 0 until 4) if (l.wood[k].isNotEmpty()) {
                pen.strokeWidth = BW[k]
                cv.drawPath(svgPath(l.wood[k].toString()), pen)
            }
            // Leaves use the same width as the finest wood level.
            pen.strokeWidth = BW[3]
            if (l.leaf.isNotEmpty()) cv.drawPath(svgPath(l.leaf.toString()), pen)
            l.tip?.let {
                if (tip > 0) {
                    pen.color = PrintView.alpha(ink, tip)
                    cv.drawCircle(it[0].toFloat(), it[1].toFloat(), 4.2f, pen)
                }
            }
        }
    }
}
