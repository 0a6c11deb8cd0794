/*
 * Draws a horizontal line that, while chosen, is redrawn every animation frame. Each frame feeds
 * Ripple the current song figures and the seconds since the last frame, then samples its lift
 * across the width. When not chosen, nothing is drawn. When still is set, Ripple gets null figures
 * and no further frames are requested.
 */
package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View
import kotlin.math.min

// A line that ripples with the playing song's figures while chosen.
class SoundLine(c: Context, val look: Look, val figures: () -> Print.Song?) : View(c) {
    var chosen = false
        set(v) {
            field = v; invalidate()
        }
    private val dp = resources.displayMetrics.density
    private val still = stillOf(c)
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val wave = Ripple(SIZE)
    private var last = 0L

    override fun onDraw(cv: Canvas) {
        if (!chosen) return
        val now = SystemClock.uptimeMillis()
        // Frame time is capped at 0.1 s so a long gap doesn't jump the ripple. The first frame
        // assumes 0.016 s.
        val dt = if (last > 0) min(0.1, (now - last) / 1000.0) else 0.016
        last = now
        wave.step(if (still) null else figures(), dt)
        val pad = 2 * dp
        val x0 = pad
        val x1 = width - pad
        val span = x1 - x0
        val mid = height / 2f
        pen.color = look.paper.ink
        pen.strokeWidth = 1.4f * dp
        // asleep: a line lying flat
        if (!wave.on) {
            cv.drawLine(x0, mid, x1, mid, pen)
        } else {
            // About one vertex per 4 dp, at least 24. For example, a span of 1000 px at density
            // 2.5 gives 100 segments.
            val n = Math.max(24, Math.round(span / dp / 4))
            val p = Path()
            for (i in 0..n) {
                val u = i.toDouble() / n
                // lift is in dp and offsets the line from the middle.
                val y = mid + (wave.lift(u) * dp).toFloat()
                if (i == 0) p.moveTo(x0 + span * u.toFloat(), y) else p.lineTo(x0 + span * u.toFloat(), y)
            }
            cv.drawPath(p, pen)
        }
        if (!still) postInvalidateOnAnimation()
    }

    companion object {
        /**
         * SIZE is passed to Ripple; H is the line's height in dp, used by SourceRow.
         */
        const val SIZE = 0.6
        const val H = 22f
    }
}
