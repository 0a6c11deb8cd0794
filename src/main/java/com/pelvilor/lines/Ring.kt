/*
 * Draws a ring inset from the left edge and centred vertically. Setting on redraws it in the
 * look's ink with a filled half-radius dot; otherwise it is a faded outline in the soft colour.
 */
package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// A small ring control: an outlined circle, with a filled centre when `on`.
class Ring(c: Context, val look: Look, val small: Boolean = false) : View(c) {
    var on: Boolean = false
        set(v) { field = v; invalidate() }

    private val dp = resources.displayMetrics.density
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(cv: Canvas) {
        val r = (if (small) 6.5f else 9f) * dp
        // With r of 9dp, the centre lands 10.5dp from the left, which clears the outer half of the
        // 1.5dp stroke.
        val cx = r + 1.5f * dp
        val cy = height / 2f

        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.5f * dp
        p.color = if (on) look.ink else PrintView.alpha(look.soft, 0.8)
        cv.drawCircle(cx, cy, r, p)
        if (on) {
            p.style = Paint.Style.FILL
            cv.drawCircle(cx, cy, r * 0.5f, p)
        }
    }
}
