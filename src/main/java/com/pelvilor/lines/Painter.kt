/*
 * Paints a print's card and its square glass onto an Android Canvas, frame by frame. drawGlass
 * draws in layers: ground, then clipped and scaled into print space the pie, field layers, past
 * items, the four animated lines, the developing veil and the current items, and then, back in
 * glass space, vignette, edge and corner text. drawParts and drawRune draw single glyphs for it,
 * and all of them share one stroke Paint, so each resets width, colour and path effect before
 * stroking. Caches and the per-line flip state live on the instance across frames, so settle
 * should run before the first frame of a print.
 */
package com.pelvilor.lines

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.Shader
import android.text.TextPaint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Paints a [Print] onto a [Canvas]: the card behind it ([drawCard]) and the square glass
 * with its field, lines, items and corner type ([drawGlass]).
 *
 * [still] turns motion off: items are drawn fully present and parts do not animate.
 */
class Painter(
    val type: Type,
    val still: Boolean,
    val dp: Float
) {
    var paper: Paper = Paper.BRIGHT
    /**
     * Gates both the milky veil and the pale-to-ink colour shift of new items; when false, or when
     * still is set, items take their final ink at once because cool is 1.0.
     */
    var develop = true

    /**
     * Shared by every stroked draw in this class; callers set color and strokeWidth each time, and
     * pathEffect is cleared after use so dashes never leak into later strokes.
     */
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Its shader is set only for a gradient draw and nulled right after, otherwise later solid
     * fills would paint the gradient.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    // parsed-path cache, cleared once it grows past 4000 entries
    private val paths = HashMap<String, Path>()
    /**
     * The size check runs after getOrPut, so the entry that pushes the map past 4000 is cleared
     * with the rest, but the Path just returned is still valid for this draw.
     */
    fun pathOf(d: String): Path = paths.getOrPut(d) { toPath(d) }.also {
        if (paths.size > 4000) paths.clear()
    }
    fun toPath(d: String): Path = svgPath(d)
    /**
     * Part bounds keyed by path data, used as pose pivots in drawParts; unlike the other caches
     * this map is never cleared.
     */
    private val boxes = HashMap<String, Svg.Bounds>()
    /**
     * One reusable Pose object, passed to every Motion.pose call in drawParts.
     */
    private val pose = Motion.Pose()

    // runes are static artwork: cache the path and stroke width per seed instead of
    // re-drawing and re-parsing them every frame
    private val runeCache = HashMap<Long, Pair<String, Float>>()
    /**
     * Kept apart from runeCache because the same seed yields different art from Print.faded and
     * Print.rune; both are keyed by seed alone.
     */
    private val ownCache = HashMap<Long, Pair<String, Float>>()
    /**
     * These pull the first d and stroke-width attribute values out of the SVG text that Runes.draw
     * returns.
     */
    private val dattr = Regex("d=\"([^\"]*)\"")
    private val swattr = Regex("stroke-width=\"([^\"]*)\"")

    // per-line write loop: the last seen on-state and when it flipped
    private var lastOn = BooleanArray(4)
    /**
     * Flip times start at -1e9 ms, so elapsed time is huge, both eases clamp to 1, and lines show
     * their settled state with no animation.
     */
    private val lineAt = DoubleArray(4) { -1e9 }

    /** Takes the print's current line states as settled, stamped far in the past,
     *  so no line replays its entrance when it is first drawn. */
    fun settle(print: Print) {
        for (i in 0 until 4) { lastOn[i] = print.lineOn[i]; lineAt[i] = -1e9 }
    }

    fun drawCard(cv: Canvas, cw: Double, ch: Double) {
        val w = cw.toFloat()
        val h = ch.toFloat()
        // Corner radius is 0.5% of the card width.
        val radius = (cw * 0.005).toFloat()

        // shadow lifts under both lower corners, drawn outside the card only
        cv.save()
        // Clipping out the card rect keeps the shadow visible only beyond the card's edges.
        cv.clipOutRect(0f, 0f, w, h)
        val liftW = w * 0.46f
        val liftH = h * 0.18f
        val base = h - 0.016f * w
        // Side -1 is the left corner and +1 the right one. Each anchor sits 2.4% of the width in
        // from its edge, rotated by 2.6 degrees and skewed in opposite directions per side. For w
        // = 1000 the right anchor is 976 and is then shifted by liftW (460) so the lift spans 516
        // to 976.
        for (side in intArrayOf(-1, 1)) {
            cv.save()
            var x = 0.024f * w
            if (side >= 0) x = w - x
            val s = side.toFloat()
            cv.rotate(2.6f * s, x, base)
            cv.skew(s * -0.105f, 0f)
            if (side >= 0) x -= liftW
            // Seven overlapping rounded rects, each grown by 1.2 units (up to 7.2), stack the
            // shadow colour into a soft falloff that is darkest at the core.
            for (j in 0 until 7) {
                val grow = j * 1.2f
                fill.color = paper.shadow
                cv.drawRoundRect(x - grow, base - liftH - grow, x + liftW + grow, base + grow, grow, grow, fill)
            }
            cv.restore()
        }
        cv.restore()

        fill.color = paper.card
        cv.drawRoundRect(0f, 0f, w, h, radius, radius, fill)

        // sheen: a linear gradient at 176° spanning the whole card
        val rad = Math.toRadians(176.0)
        // Direction vector for 176 degrees measured from straight up: dx is about 0.07 and dy
        // about 0.998, so the sheen runs almost top to bottom.
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        // The card's extent along that direction places the end stops on the far corners; for 300
        // by 400 it is about 20.9 + 399 = 420.
        val len = abs(w * dx) + abs(h * dy)
        // paper.sheen has to supply exactly three colours to match the three stop positions.
        fill.shader = LinearGradient(
            w / 2 - dx * len / 2, h / 2 - dy * len / 2,
            w / 2 + dx * len / 2, h / 2 + dy * len / 2,
            paper.sheen, floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP
        )
        cv.drawRoundRect(0f, 0f, w, h, radius, radius, fill)
        fill.shader = null
        pen.color = paper.edge; pen.strokeWidth = 1 / dp
        cv.drawRoundRect(0f, 0f, w, h, radius, radius, pen)
    }

    fun drawGlass(cv: Canvas, print: Print, glass: Double, ms: Double, corners: Corners) {
        val g = glass.toFloat()
        // Scale from print units to glass units; a glass of 600 with W = 300 gives 2, which also
        // doubles the 1-unit stroke widths below.
        val s = g / print.W.toFloat()
        fill.color = paper.ground
        cv.drawRect(0f, 0f, g, g, fill)

        // field, past, lines and items live in print space
        cv.save()
        // The clip is set before scaling, so it is in glass coordinates.
        cv.clipRect(0f, 0f, g, g)
        cv.scale(s, s)

        val op = print.fieldOpacity
        pen.color = alpha(paper.ink, 0.2 * op)
        pen.strokeWidth = 1f
        pen.pathEffect = null
        cv.drawPath(pathOf(print.pie), pen)

        // field layers (fall = fallOpacity, the rest by LOOK)
        for (k in print.LAYERS) {
            val layer = print.layers.getValue(k)
            val lo = if (k == "fall") print.fallOpacity else print.LOOK.getValue(k)
            for (i in layer.d.indices) {
                if (layer.d[i] == "M0 0") continue
                pen.color = alpha(paper.ink, op * lo * layer.bands[i])
                cv.drawPath(pathOf(layer.d[i]), pen)
            }
        }

        // past items that were placed, fading by their own opacity
        for (d in print.pastDrawn) {
            if (!d.placed) continue
            val op0 = d.opacity ?: continue
            // The past item's opacity eases in over 700 ms from opacityAt.
            val op2 = op0 * ease(((ms - d.opacityAt) / 700).coerceIn(0.0, 1.0))
            cv.save()
            // Canvas transforms compose inward: move to the centre, rotate by tip degrees, scale
            // by swell about the centre, step back to the top-left, then map the 24-unit glyph
            // grid onto size. With size 48 the grid scales by 2, and grid point (12,12) lands on
            // the centre.
            cv.translate(d.cx.toFloat(), d.cy.toFloat())
            cv.rotate(d.tip.toFloat())
            cv.scale(d.swell.toFloat(), d.swell.toFloat())
            cv.translate((-d.size / 2).toFloat(), (-d.size / 2).toFloat())
            cv.scale((d.size / 24).toFloat(), (d.size / 24).toFloat())
            // Past items are drawn with moving false, so no part is posed and none is skipped.
            drawParts(cv, print, d.k, paper.ink, op2, null, 0.0, false, ms)
            cv.restore()
        }

        // lines: each draws itself in when switched on and erases when switched off
        cv.save()
        cv.translate(print.linesTx.toFloat(), print.linesTy.toFloat())
        cv.rotate(print.linesRot.toFloat(), print.mx.toFloat(), print.my.toFloat())
        pen.strokeWidth = 1.7f
        for (i in 0 until 4) {
            // A change of lineOn since the last frame stamps lineAt with the current ms, so every
            // frame must pass the real clock for the animation to run.
            if (print.lineOn[i] != lastOn[i]) { lastOn[i] = print.lineOn[i]; lineAt[i] = ms }
            // Drawing eases over 1500 ms and opacity over 1100 ms; at 750 ms after a switch-on the
            // drawn fraction is ease(0.5).
            var e = ease(((ms - lineAt[i]) / 1500).coerceIn(0.0, 1.0))       // draw
            var op2 = ease(((ms - lineAt[i]) / 1100).coerceIn(0.0, 1.0))     // lift

            // Switching off runs both eases backwards, so the line fades and retracts from its end
            // toward its start.
            if (!print.lineOn[i]) { e = 1.0 - e; op2 = 1.0 - op2 }
            if (e <= 0.0 || op2 <= 0.0) continue

            pen.color = alpha(paper.ink, op2)
            val d = pathOf(print.lineD[i])
            val pm = PathMeasure(d, false)
            var total = 0f
            // The total length sums every contour of the line path.
            do { total += pm.length } while (pm.nextContour())
            if (e >= 1.0) cv.drawPath(d, pen)
            else {
                val seg = Path()
                val pm2 = PathMeasure(d, false)
                // Contours are copied whole, in order, until the remaining length ends inside one.
                // For contours of 40 and 60 and e = 0.5, remain is 50: all of the first, then 0 to
                // 10 of the second. Each segment starts with a moveTo, so contours stay unjoined.
                var remain = (e * total).toFloat()
                do {
                    val len = pm2.length
                    pm2.getSegment(0f, min(len, remain), seg, true)
                    remain -= len
                } while (remain > 0f && pm2.nextContour())
                cv.drawPath(seg, pen)
            }
        }
        cv.restore()

        // developing: a milky veil over the item box that lifts as the items settle
        val f0 = print.items.firstOrNull()?.shownAt
        val box = print.box
        if (develop && !still && f0 != null && box != null) {
            // The veil runs from the first item's shownAt over 70 ms per item plus DEVELOP. For 10
            // items that is 700 + 1700 = 2400 ms, easing from VEIL (0.6) down to 0.
            val veil = (1 - ease(((ms - f0) / (print.items.size * 70 + DEVELOP)).coerceIn(0.0, 1.0))) * VEIL
            if (veil > 0.003) {
                fill.color = alpha(paper.milk, veil)
                // The box grows by 30% of its size on each side, with a corner radius of half its
                // size.
                val a = box.size * 0.3
                cv.drawRoundRect(
                    (box.x0 - a).toFloat(), (box.y0 - a).toFloat(),
                    (box.x1 + a).toFloat(), (box.y1 + a).toFloat(),
                    (box.size * 0.5).toFloat(), (box.size * 0.5).toFloat(), fill
                )
            }
        }

        // items, sized to a 24 grid
        for (r in print.items) {
            val a0 = r.shownAt ?: continue
            // fade in over 700ms, staggered by position; still = fully present
            val ae = if (still) 1.0 else ease(((ms - a0 - r.n * 70) / 700).coerceIn(0.0, 1.0))
            val oa = r.opacity * ae
            if (oa <= 0.0) continue
            // while developing, the ink moves from pale to its final colour
            val cool = if (!still && develop) ease(((ms - a0 - r.n * 70) / DEVELOP).coerceIn(0.0, 1.0))
                       else 1.0
            val half = (r.size / 2).toFloat()
            cv.save()
            cv.translate((r.x + r.dx).toFloat(), (r.y + r.dy).toFloat())
            if (r.turn != 0.0) cv.rotate(r.turn.toFloat(), half, half)
            if (r.swell != 1.0) cv.scale(r.swell.toFloat(), r.swell.toFloat(), half, half)
            // Ink blends from pale toward grey for items marked out, and toward ink for the rest.
            val ink = mix(paper.pale, if (r.out) paper.grey else paper.ink, cool)
            val rune = r.rune
            // A rune seed wins first; otherwise a k starting with '#' is drawn as text, and any
            // other k is drawn as glyph parts.
            when {
                rune != null -> drawRune(cv, rune, r.size, ink, oa, true)
                r.k[0] == '#' -> {
                    val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        typeface = type.mono
                        // Text longer than two characters after the '#' shrinks to 0.44 of the
                        // size, otherwise 0.58, with the baseline at 68% of the size.
                        textSize = (r.size * if (r.k.length > 3) 0.44 else 0.58).toFloat()
                        color = Painter.alpha(ink, oa); textAlign = Paint.Align.CENTER
                    }
                    cv.drawText(r.k.substring(1), half, (r.size * 0.68).toFloat(), p)
                }
                else -> {
                    cv.save()
                    cv.scale((r.size / 24).toFloat(), (r.size / 24).toFloat())
                    // Voice items omit their "blink" part, and the delay gives each item a
                    // different motion phase based on n modulo 3.
                    drawParts(cv, print, r.k, ink, oa, if (r.k == "voice") "blink" else null,
                        -((r.n * 0.41) % 3), true, ms)
                    cv.restore()
                    // a said item also carries its rune, inked like its glyph
                    val said = r.said
                    if (said != null) {
                        cv.save()
                        // The said rune is drawn at 48% of the item's size, offset 26% right and
                        // 17% down, through the shared cache rather than the own one.
                        cv.translate((r.size * 0.26).toFloat(), (r.size * 0.17).toFloat())
                        drawRune(cv, said, 0.48 * r.size, ink, oa)
                        cv.restore()
                    }
                }
            }
            cv.restore()
        }
        cv.restore()

        // vignette
        val vig = intArrayOf(alpha(paper.vignette, 0.0), alpha(paper.vignette, 0.0), paper.vignette)
        // The radial gradient is centred at 46% of the height with a radius of 75% of the glass.
        // It stays clear out to 58% and then darkens to the vignette colour at the rim.
        fill.shader = RadialGradient(g / 2, g * 0.46f, g * 0.75f, vig,
            floatArrayOf(0f, 0.58f, 1f), Shader.TileMode.CLAMP)
        cv.drawRect(0f, 0f, g, g, fill)
        fill.shader = null
        pen.color = paper.glassEdge; pen.strokeWidth = 1f / dp
        cv.drawRect(0f, 0f, g, g, pen)

        // corner type
        val cp = type.corner((g * 0.0319).toFloat())
        val pad = g * 0.0242f
        cp.color = alpha(paper.ink, 0.85)
        corners.tl?.let { cp.textAlign = Paint.Align.LEFT; cv.drawText(it, pad, pad - cp.ascent(), cp) }
        corners.tr?.let { cp.textAlign = Paint.Align.RIGHT; cv.drawText(it, g - pad, pad - cp.ascent(), cp) }
        corners.bl?.let { cp.textAlign = Paint.Align.LEFT; cv.drawText(it, pad, g - pad - cp.descent(), cp) }
        corners.br?.let { cp.textAlign = Paint.Align.RIGHT; cv.drawText(it, g - pad, g - pad - cp.descent(), cp) }
    }

    /**
     * Parts whose m equals skip are left out. A part moves only when moving is true, still is off
     * and the part has a motion name; all others are drawn static.
     */
    fun drawParts(cv: Canvas, print: Print, k: String, ink: Int, a: Double, skip: String?, delay: Double,
                  moving: Boolean, ms: Double) {
        val t = ms / 1000
        for (p in print.partsOf(k)) {
            if (skip != null && p.m == skip) continue
            val path = pathOf(p.d)
            val ip = if (moving && !still && p.m.isNotEmpty()) Motion.pose(p.m, t, delay, pose) else null
            cv.save()
            pen.pathEffect = null
            val oa: Double
            if (ip != null) {
                // transform about the pose's origin within the part's bounds
                val box = boxes.getOrPut(p.d) { Svg.bounds(p.d) }
                // The pivot is the pose origin as fractions of the part's bounds; x0 = 4, w = 10
                // and ox = 0.5 give 9. The transform then moves, rotates and scales about that
                // pivot.
                val pivotX = (box.x0 + ip.ox * box.w).toFloat()
                val pivotY = (box.y0 + ip.oy * box.h).toFloat()
                cv.translate(pivotX, pivotY)
                cv.translate(ip.tx.toFloat(), ip.ty.toFloat())
                cv.rotate(ip.rot.toFloat())
                cv.scale(ip.sx.toFloat(), ip.sy.toFloat())
                cv.translate(-pivotX, -pivotY)
                oa = ip.opacity * a
                // Animated dashes take their on and off lengths from the pose, with ip.dash as the
                // phase.
                ip.dashes?.let { pen.pathEffect = DashPathEffect(floatArrayOf(it[0].toFloat(), it[1].toFloat()), ip.dash.toFloat()) }
            } else {
                // Without a pose, a static dash pattern such as "3 2" (3 on, 2 off) from the
                // part's anim is applied only when moving is true.
                Motion.anim(p.m)?.dash?.let { d ->
                    val v = d.split(' ').map { s -> s.toFloat() }
                    if (moving) pen.pathEffect = DashPathEffect(floatArrayOf(v[0], v[1]), 0f)
                }
                oa = a
            }
            // Filled parts use the fill paint; all others are stroked at 1.75 grid units.
            if (p.fill) {
                fill.color = alpha(ink, oa); cv.drawPath(path, fill)
            } else {
                pen.color = alpha(ink, oa); pen.strokeWidth = 1.75f; cv.drawPath(path, pen)
            }
            cv.restore()
        }
        pen.pathEffect = null
    }

    fun drawRune(cv: Canvas, seed: Long, size: Double, ink: Int, a: Double, own: Boolean = false) {
        // Rune art is scaled so 74 of its units span the given size. The stroke passed to
        // Runes.draw works out to 1.75·74/24, about 5.40, for every size, which after scaling is
        // 1.75 per 24 grid units, matching drawParts.
        val s = size / 74
        // The own cache and Print.faded are used only when own is requested and Print.own is
        // non-empty; otherwise Print.rune and the shared cache are used.
        val cache = if (own && Print.own.isNotEmpty()) ownCache else runeCache
        val hit = cache.getOrPut(seed) {
            val svg = Runes.draw(if (cache === ownCache) Print.faded(seed) else Print.rune(seed),
                size / 24 * (1.75 / s), 0.0, 0.0, "round")
            dattr.find(svg)!!.groupValues[1] to swattr.find(svg)!!.groupValues[1].toFloat()
        }
        // The clear runs after insertion, so the entry just fetched is still held in hit for this
        // draw.
        if (cache.size > 600) cache.clear()
        cv.save()
        // This places art coordinate 50 at the centre; at size 74, s is 1 and the offset is 37 -
        // 50 = -13.
        cv.translate((size / 2 - 50 * s).toFloat(), (size / 2 - 50 * s).toFloat())
        cv.scale(s.toFloat(), s.toFloat())
        pen.strokeWidth = hit.second; pen.color = alpha(ink, a); pen.pathEffect = null
        cv.drawPath(pathOf(hit.first), pen)
        cv.restore()
    }

    class Corners(val tl: String?, val tr: String?, val bl: String?, val br: String?)

    companion object {
        fun alpha(c: Int, a: Double): Int = PrintView.alpha(c, a)
        fun ease(p: Double): Double = PrintView.ease(p)
        /**
         * Each ARGB channel is blended linearly with t clamped to 0..1; red 0 and 200 at t = 0.5
         * give 100.
         */
        fun mix(a: Int, b: Int, t: Double): Int {
            val f = t.coerceIn(0.0, 1.0)
            return Color.argb(
                (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f).toInt(),
                (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
                (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
                (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt()
            )
        }
        // develop time of freshly shown items (ms) and the peak veil opacity over their box
        const val DEVELOP = 1700.0
        const val VEIL = 0.6
    }
}

/** Builds an Android [Path] from SVG path data. */
fun svgPath(d: String): Path {
    val p = Path()
    // Svg.read reports each command through the Pen callbacks, which replay it onto the Path with
    // coordinates narrowed to Float.
    Svg.read(d, object : Svg.Pen {
        override fun move(x: Double, y: Double) { p.moveTo(x.toFloat(), y.toFloat()) }
        override fun line(x: Double, y: Double) { p.lineTo(x.toFloat(), y.toFloat()) }
        override fun cubic(x1: Double, y1: Double, x2: Double, y2: Double, x: Double, y: Double) {
            p.cubicTo(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), x.toFloat(), y.toFloat())
        }
        override fun quad(x1: Double, y1: Double, x: Double, y: Double) { p.quadTo(x1.toFloat(), y1.toFloat(), x.toFloat(), y.toFloat()) }
        override fun close() { p.close() }
    })
    return p
}
