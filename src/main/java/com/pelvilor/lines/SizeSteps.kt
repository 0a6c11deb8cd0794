package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View

/** The size steps drawn as a letter A at each step's size. The chosen
 *  step is underlined; the phone's step gets a small circle beneath it
 *  when it differs. Only steps marked in offered[] can be picked. */
class SizeSteps(
    context: Context, val type: Type, var chosen: Int, val phone: Int,
    val offered: BooleanArray, val onPick: (Int) -> Unit
) : View(context) {
    /** The printed colors, settable by the host. */
    var ink = PrintView.INK
    var soft = PrintView.GREY
    val dp = resources.displayMetrics.density
    private val tp = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        typeface = type.serif; textAlign = Paint.Align.CENTER
    }
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }

    override fun onMeasure(w: Int, h: Int) {
        // Width is whatever the parent offers; height is always 64dp, whatever the spec asks.
        setMeasuredDimension(MeasureSpec.getSize(w), (64 * dp).toInt())
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP) {
            // Each step owns an equal column of the width; with 4 steps on a 400px view, x = 250
            // gives step 2. The clamp keeps a release at or past the right edge on the last step.
            val i = (e.x / width * Fit.STEPS.size).toInt()
                .coerceIn(0, Fit.STEPS.size - 1)
            // A tap on a step not offered changes nothing and never calls onPick.
            if (offered[i]) { chosen = i; onPick(i); invalidate() }
        }
        // Taking every event, ACTION_DOWN included, is what lets the later ACTION_UP reach this
        // view.
        return true
    }

    override fun onDraw(cv: Canvas) {
        val span = width.toFloat() / Fit.STEPS.size
        val base = 44 * dp                        // row of letters
        for (i in Fit.STEPS.indices) {
            tp.textSize = (Fit.STEPS[i] * Fit.BASE * dp).toFloat()
            tp.color = if (offered[i]) ink
                       else PrintView.alpha(soft, 0.40)
            val cx = span * (i + 0.5f)
            cv.drawText("A", cx, base, tp)
            if (i == chosen) {                    // chosen: underline it
                pen.color = ink; pen.strokeWidth = 1.7f * dp
                cv.drawLine(cx - 9 * dp, base + 8 * dp,
                    cx + 9 * dp, base + 8 * dp, pen)
            }
            // The circle shows only when it differs from the chosen step, so a mark and its
            // underline never stack.
            if (i == phone && i != chosen) {      // the phone's guess
                pen.color = PrintView.alpha(soft, 0.7); pen.strokeWidth = 1f * dp
                cv.drawCircle(cx, base + 9 * dp, 1.6f * dp, pen)
            }
        }
    }
}
