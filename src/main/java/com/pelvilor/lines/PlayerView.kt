package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import kotlin.math.floor

/**
 * A compact song player: a play/pause button, a seekable wave trail with a paper plane
 * at the playhead, and a time counter.
 */
class PlayerView(context: Context, val song: Story.Song, val look: SongLook) : View(context) {

    private val dp = resources.displayMetrics.density
    private var dragging = false
    /** When set, the wave is not driven by the music. */
    private val still = stillOf(context)

    private val flown = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val rest = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val time = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = look.type.mono400; letterSpacing = 0.04f; textAlign = Paint.Align.RIGHT
        textSize = 12 * dp
    }

    /** The wave the trail is drawn along. */
    private val wave = Ripple()
    private var last = 0L

    init {
        contentDescription = song.name
        isClickable = true; isFocusable = true
    }

    /**
     * Width is capped at 380dp whatever the spec allows; height is always H dp.
     */
    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(
        MeasureSpec.getSize(w).coerceAtMost((380 * dp).toInt()), (H * dp).toInt()
    )

    /** The track starts after the button and a gap. */
    private fun trackX0() = (BTN + GAP) * dp

    /** The track ends a gap before the time counter, which sits at the right edge. */
    private fun trackX1() = width - GAP * dp - time.measureText("0:00 / 0:00")

    /**
     * The seek range is inset by PAD at both ends, the same as the drawn trail.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x0 = trackX0() + PAD * dp
        val x1 = trackX1() - PAD * dp
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A press right of the track start seeks at once and stops a scrolling parent from
                // taking the gesture.
                dragging = e.x > trackX0(); if (dragging) { parent?.requestDisallowInterceptTouchEvent(true); seek(e.x, x0, x1) }
            }
            MotionEvent.ACTION_MOVE -> if (dragging) seek(e.x, x0, x1)
            MotionEvent.ACTION_UP -> {
                // Only a press that never dragged and lifts left of the track toggles play.
                if (!dragging && e.x < trackX0()) { Sound.toggle(context, song.key); performClick() }
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        invalidate(); return true
    }

    /** Seeks to the fraction of the track at [x]. */
    private fun seek(x: Float, x0: Float, x1: Float) {
        // A view too narrow for a track seeks nothing instead of dividing by zero or less.
        if (x1 > x0) Sound.seek(context, song.key, ((x - x0) / (x1 - x0)).toDouble().coerceIn(0.0, 1.0), duration(Sound.state()))
    }

    /** Vertical offset of the wave at track position [u], in dp. */
    private fun lift(u: Double) = wave.lift(u)

    /** The player's length while this song is loaded, else the story's. */
    private fun duration(s: Sound.State) = if (s.key == song.key && s.length > 0) s.length else song.seconds.toDouble()

    override fun onDraw(cv: Canvas) {
        val s = Sound.state(); val mine = s.key == song.key
        val live = mine && s.playing

        // Frame time is capped at 0.1 s so a stall does not jump the wave; the first frame assumes
        // 16 ms.
        val now = SystemClock.uptimeMillis(); val dt = if (last > 0) minOf(0.1, (now - last) / 1000.0) else 0.016; last = now
        wave.step(if (live && !still) Sound.figures() else null, dt)
        val cy = H * dp / 2
        val duration = duration(s)
        val at = if (mine) s.at else 0.0
        val p = if (duration > 0) (at / duration).coerceIn(0.0, 1.0) else 0.0

        // Idle: an outlined circle with a play triangle. Playing: a filled circle with
        // pause bars in the ground colour.
        val r = BTN * dp / 2
        // Colour 0 is fully transparent, so the idle button is outline only.
        fill.style = Paint.Style.FILL; fill.color = if (live) look.ink else 0
        // The half-dp inset keeps the 1dp stroke inside the view's left edge.
        cv.drawCircle(r, cy, r - 0.5f * dp, fill)
        flown.color = look.ink; flown.strokeWidth = 1 * dp; cv.drawCircle(r, cy, r - 0.5f * dp, flown)
        fill.color = if (live) look.ground else look.ink
        if (live) {
            val w = 2.2f * dp; val off = 3f * dp
            cv.drawRect(r - off - w / 2, cy - 4.5f * dp, r - off + w / 2, cy + 4.5f * dp, fill)
            cv.drawRect(r + off - w / 2, cy - 4.5f * dp, r + off + w / 2, cy + 4.5f * dp, fill)
        } else {
            val tri = Path().apply { moveTo(r - 3f * dp, cy - 4.6f * dp); lineTo(r + 4.4f * dp, cy); lineTo(r - 3f * dp, cy + 4.6f * dp); close() }
            cv.drawPath(tri, fill)
        }

        // Sample the wave across the track; while it is off, two samples draw a flat line.
        val x0 = trackX0() + PAD * dp; val x1 = trackX1() - PAD * dp; val span = x1 - x0; val px = x0 + p.toFloat() * span
        // One sample per about 4dp, never fewer than 24: a 200dp track takes 50 samples.
        val steps = if (wave.on) maxOf(24, Math.round(span / dp / 4)) else 1

        // Two runs split at the playhead: the travelled part and the part still ahead.
        val trail = Path(); val fly = Path()
        var waving = false; var flying = false
        for (i in 0..steps) {
            val q = i.toDouble() / steps; val xi = x0 + q.toFloat() * span; val y = cy + (lift(q) * dp).toFloat()
            if (xi <= px) {
                if (waving) trail.lineTo(xi, y) else trail.moveTo(xi, y)
                waving = true
            }
            // The last sample always joins the run ahead, and its points are clamped to the
            // playhead so that run never starts behind it.
            if (xi >= px || i == steps) {
                if (flying) fly.lineTo(maxOf(xi, px), y) else fly.moveTo(maxOf(xi, px), y)
                flying = true
            }
            // Join both runs exactly at the playhead when it falls between two samples.
            if (i < steps && xi < px && x0 + (i + 1f) / steps * span > px) {
                val y = cy + (lift(p) * dp).toFloat(); trail.lineTo(px, y); fly.reset(); fly.moveTo(px, y); flying = true
            }
        }

        // The travelled part: solid, in ink.
        flown.strokeWidth = 1.25f * dp
        if (p > 0) cv.drawPath(trail, flown)

        // The part ahead: dotted, in the soft colour at 45%.
        rest.color = PrintView.alpha(look.soft, 0.45)
        rest.strokeWidth = 1 * dp
        rest.pathEffect = DashPathEffect(floatArrayOf(1 * dp, 3 * dp), 0f)
        cv.drawPath(fly, rest)

        // The paper plane at the playhead, mirrored and tilted along the wave's slope.
        val plane = plane(context)
        if (plane != null) {
            // The slope is taken over ±0.01 of the track, in dp on both axes. A 1dp rise across
            // 0.02 of a 200dp track tilts the plane atan(0.25), about 14°.
            val a = maxOf(0.0, p - 0.01); val b = minOf(1.0, p + 0.01)
            val rot = if (wave.on) Math.toDegrees(kotlin.math.atan((lift(b) - lift(a)) / (2 * 0.01 * (span / dp)))) else 0.0
            cv.save()
            // Applied right to left: the artwork's centre (50,50) goes to the origin, its 98-unit
            // box scales to PLANE dp, then it is mirrored, tilted and placed on the playhead.
            cv.translate(px, cy + (lift(p) * dp).toFloat()); cv.rotate(rot.toFloat()); cv.scale(-1f, 1f); cv.scale(PLANE * dp / 98f, PLANE * dp / 98f); cv.translate(-50f, -50f)
            fill.color = look.ink; cv.drawPath(plane, fill)
            cv.restore()
        }

        time.textSize = 12 * dp; time.color = look.soft
        cv.drawText("${clock(if (mine) at else 0.0)} / ${clock(duration)}", width.toFloat(), cy + 4 * dp, time)

        // Keep animating only while playing or while the wave is still moving.
        if (live || wave.on) postInvalidateOnAnimation()
    }

    companion object {
        const val H = 36f; const val BTN = 30f; const val GAP = 12f; const val PAD = 10f; const val PLANE = 18f

        /** The paper-plane outline, read from the assets once; null if it can't be read. */
        private var planePath: Path? = null
        fun plane(c: Context): Path? = planePath ?: try {
            val svg = c.assets.open("songs/paper-airplane.svg").bufferedReader().use { it.readText() }
            // Only the first d attribute is used; a file without one throws here and yields null.
            svgPath(Regex("""\sd="([^"]+)"""").find(svg)!!.groupValues[1]).also { planePath = it }
        } catch (e: Exception) {
            null
        }

        /** Formats seconds as m:ss; "-:--" for negative, infinite or undefined values. */
        fun clock(s: Double): String {
            // NaN fails this comparison too. 125.7 s gives 2:05.
            if (s >= 0 && !s.isInfinite()) {
                val i = floor(s).toInt()
                return "${i / 60}:${(i % 60).toString().padStart(2, '0')}"
            }
            return "-:--"
        }
    }
}
