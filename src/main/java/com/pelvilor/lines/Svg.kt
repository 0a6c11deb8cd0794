/*
 * Parses SVG path data into calls on a Pen, and uses one such Pen to find a path's exact bounding
 * box. read walks the string with a private Reader and resolves relative commands, implied repeats
 * and reflected control points into absolute move, line, quad and cubic calls. Arcs go through
 * arc, which splits them into cubics. Bounds carries the previous end point from call to call, so
 * it relies on calls arriving in path order.
 */
package com.pelvilor.lines

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A tiny SVG path reader, plus a pen that measures the box a path covers.
 */
object Svg {

    /** Feed a pen the path one command at a time. */
    interface Pen {
        /**
         * Every coordinate a Pen receives is absolute: read adds the current point to relative
         * values, and arc emits absolute cubics.
         */
        fun move(x: Double, y: Double)
        fun line(x: Double, y: Double)
        fun cubic(x1: Double, y1: Double, x2: Double, y2: Double, x: Double, y: Double)
        fun quad(x1: Double, y1: Double, x: Double, y: Double)
        fun close()
    }

    /**
     * Each command reads its own count of numbers and then the loop starts again. A bare run of
     * numbers after a command reuses that command through cmd.
     */
    fun read(d: String, pen: Pen) {
        val r = Reader(d)
        var cx = 0.0; var cy = 0.0   // current point
        var sx = 0.0; var sy = 0.0   // subpath start, for Z
        var cmd = ' '                 // current command, for an implied repeat
        var lastX = 0.0; var lastY = 0.0  // last control point, for S and T
        // Lets S and T tell whether the previous segment was a cubic or a quad. After any other
        // command, arcs included, the first control point falls on the current point.
        var lastKind = ' '

        while (true) {
            r.space()
            if (r.pos >= d.length) break
            var c = d[r.pos]
            // e and E fail the letter test because they mark exponents, so they fall into the
            // implied-repeat branch.
            if (c.isLetter() && c != 'e' && c != 'E') r.pos++ else {
                // An implied repeat. After an M's first pair, repeats become
                // line-tos; otherwise the same command, with its control
                // points carrying the same way round.
                if (cmd == ' ') throw IllegalArgumentException("path data starts with a number: $d")
                c = cmd
            }
            val rel = c.isLowerCase()
            val C = c.uppercaseChar()
            // Offsets come from the current point as it stood before this command. So "m10 10 l5
            // 0" moves to (10,10) and draws a line to (15,10).
            val ox = if (rel) cx else 0.0
            val oy = if (rel) cy else 0.0
            when (C) {
                'M' -> { cx = ox + r.num(); cy = oy + r.num(); pen.move(cx, cy); sx = cx; sy = cy; lastKind = C }
                'L' -> { cx = ox + r.num(); cy = oy + r.num(); pen.line(cx, cy); lastKind = C }
                'H' -> { cx = ox + r.num(); pen.line(cx, cy); lastKind = C }
                'V' -> { cy = oy + r.num(); pen.line(cx, cy); lastKind = C }
                'C' -> {
                    val x1 = ox + r.num(); val y1 = oy + r.num()
                    val x2 = ox + r.num(); val y2 = oy + r.num()
                    cx = ox + r.num(); cy = oy + r.num()
                    // Storing the second control point lets a following S mirror it about the end
                    // point.
                    pen.cubic(x1, y1, x2, y2, cx, cy); r.more(); lastX = x2; lastY = y2; lastKind = 'C'
                }
                'S' -> {
                    // A control point missing its mate: reflect the last one.
                    val x1 = if (lastKind == 'C') 2 * cx - lastX else cx
                    val y1 = if (lastKind == 'C') 2 * cy - lastY else cy
                    val x2 = ox + r.num(); val y2 = oy + r.num()
                    cx = ox + r.num(); cy = oy + r.num()
                    pen.cubic(x1, y1, x2, y2, cx, cy); lastX = x2; lastY = y2; lastKind = 'C'
                }
                'Q' -> {
                    val x1 = ox + r.num(); val y1 = oy + r.num()
                    cx = ox + r.num(); cy = oy + r.num()
                    pen.quad(x1, y1, cx, cy); lastX = x1; lastY = y1; lastKind = 'Q'
                }
                'T' -> {
                    // Mirrors the previous quad's control through the current point: at (10,0)
                    // with last control (5,5), the new control is (15,-5).
                    val x1 = if (lastKind == 'Q') 2 * cx - lastX else cx
                    val y1 = if (lastKind == 'Q') 2 * cy - lastY else cy
                    cx = ox + r.num(); cy = oy + r.num()
                    pen.quad(x1, y1, cx, cy); lastX = x1; lastY = y1; lastKind = 'Q'
                }
                'A' -> {
                    val rx = r.num(); val ry = r.num(); val rot = r.num()
                    val large = r.flag(); val sweep = r.flag()
                    val x = ox + r.num(); val y = oy + r.num()
                    // Radii, rotation and flags are never offset; only the end point is relative.
                    // arc gets the old current point before cx and cy move.
                    arc(pen, cx, cy, rx, ry, rot, large, sweep, x, y)
                    cx = x; cy = y; lastKind = C
                }
                'Z' -> { pen.close(); cx = sx; cy = sy; lastKind = C }
                else -> throw IllegalStateException("a path command the reader doesn't know: $c in $d")
            }
            // Implied repeats keep the command; M's become L's.
            cmd = if (C == 'M') if (rel) 'l' else 'L' else c
        }
    }

    /** An elliptical arc, converted to cubics (the SVG endpoint-form algorithm). */
    fun arc(pen: Pen, x0: Double, y0: Double, rx0: Double, ry0: Double, rotDeg: Double,
            large: Boolean, sweep: Boolean, x: Double, y: Double) {
        if (x0 == x && y0 == y) return
        var rx = abs(rx0); var ry = abs(ry0)
        // Zero radii turn the arc into a straight line.
        if (rx == 0.0 || ry == 0.0) { pen.line(x, y); return }
        val phi = Math.toRadians(rotDeg)
        val cosP = cos(phi); val sinP = sin(phi)
        // Puts the start point in a frame centred on the chord's midpoint and turned by -phi, so
        // the ellipse axes lie along x and y.
        val dx2 = (x0 - x) / 2; val dy2 = (y0 - y) / 2
        val x1p = cosP * dx2 + sinP * dy2
        val y1p = -sinP * dx2 + cosP * dy2
        val lam = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry)
        // Radii too small to span the chord give lam over 1 and are scaled up just enough. From
        // (0,0) to (4,0) with rx=ry=1, x1p is -2, lam is 4, and both radii become 2.
        if (lam > 1) { val s = sqrt(lam); rx *= s; ry *= s }
        // Clamps a tiny negative left by rounding after that scaling, which would otherwise give
        // NaN from sqrt.
        val num = max(0.0, rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p)
        // The sign picks which of the two possible centres is used; equal large and sweep flags
        // take the negative root.
        val coef = (if (large == sweep) -1 else 1) * sqrt(num / (rx * rx * y1p * y1p + ry * ry * x1p * x1p))
        val cxp = coef * rx * y1p / ry
        val cyp = -coef * ry * x1p / rx
        val cx = cosP * cxp - sinP * cyp + (x0 + x) / 2
        val cy = sinP * cxp + cosP * cyp + (y0 + y) / 2
        // Signed angle from u to v, from their cross and dot products.
        fun ang(ux: Double, uy: Double, vx: Double, vy: Double) =
            atan2(ux * vy - uy * vx, ux * vx + uy * vy)
        val t1 = ang(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry)
        var delta = ang((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
        // Forces delta to turn the way sweep asks, adding or removing a full turn.
        if (!sweep && delta > 0) delta -= 2 * PI
        else if (sweep && delta < 0) delta += 2 * PI
        // Uses one cubic per quarter turn or part of one. The 1e-9 keeps rounding from adding a
        // piece, so a delta of exactly PI gives n=2.
        val n = max(1, ceil(abs(delta) / (PI / 2) - 1e-9).toInt())
        val step = delta / n
        // Handle length for a cubic that follows a circular arc of angle step; for a quarter turn
        // it is about 0.552. The control points are the tangents at a and a2, stretched by rx and
        // ry and turned by phi.
        val t = (4.0 / 3) * tan(step / 4)
        var a = t1
        for (i in 0 until n) {
            val ca = cos(a); val sa = sin(a)
            val a2 = a + step; val cb = cos(a2); val sb = sin(a2)
            // The last piece ends exactly on the arc's end point.
            val ex = if (i == n - 1) x else cx + rx * cb * cosP - ry * sb * sinP
            val ey = if (i == n - 1) y else cy + rx * cb * sinP + ry * sb * cosP
            pen.cubic(
                cx + rx * (ca - t * sa) * cosP - ry * (sa + t * ca) * sinP,
                cy + rx * (ca - t * sa) * sinP + ry * (sa + t * ca) * cosP,
                cx + rx * (cb + t * sb) * cosP - ry * (sb - t * cb) * sinP,
                cy + rx * (cb + t * sb) * sinP + ry * (sb - t * cb) * cosP,
                ex, ey,
            )
            a = a2
        }
    }

    /**
     * The box a path really covers, cubics at their extremes.
     */
    class Bounds : Pen {
        /**
         * The box starts inverted, so the first add sets all four edges.
         */
        var x0 = Double.POSITIVE_INFINITY
        var y0 = Double.POSITIVE_INFINITY
        var x1 = Double.NEGATIVE_INFINITY
        var y1 = Double.NEGATIVE_INFINITY
        /**
         * The last end point, which is where the next curve starts.
         */
        private var px = 0.0
        private var py = 0.0
        private fun add(x: Double, y: Double) {
            x0 = min(x0, x); y0 = min(y0, y); x1 = max(x1, x); y1 = max(y1, y)
        }
        override fun move(x: Double, y: Double) { add(x, y); px = x; py = y }
        override fun line(x: Double, y: Double) { add(x, y); px = x; py = y }
        /**
         * Raises the quad to a cubic by placing each control two thirds of the way from an end
         * point to the quad's control. From (0,0) through (3,3) to (6,0), the controls are (2,2)
         * and (4,2).
         */
        override fun quad(x1: Double, y1: Double, x: Double, y: Double) =
            cubic(px + (x1 - px) * (2.0 / 3), py + (y1 - py) * (2.0 / 3),
                  x + (x1 - x) * (2.0 / 3), y + (y1 - y) * (2.0 / 3), x, y)
        override fun cubic(x1: Double, y1: Double, x2: Double, y2: Double, x: Double, y: Double) {
            add(x, y)
            // The x of a cubic has at most two interior extremes; its derivative is
            // quadratic, so solve rather than scan.
            for (root in roots(px, x1, x2, x) + roots(py, y1, y2, y)) {
                // Each root is a parameter where one coordinate turns, and the whole point there
                // is added. For x controls 0,1,1,0 the root is 0.5 and x is 0.75, beyond both end
                // points.
                val u = 1 - root
                val bx = u * u * u * px + 3 * u * u * root * x1 + 3 * u * root * root * x2 + root * root * root * x
                val by = u * u * u * py + 3 * u * u * root * y1 + 3 * u * root * root * y2 + root * root * root * y
                add(bx, by)
            }
            px = x; py = y
        }
        override fun close() {}
        val w get() = x1 - x0
        val h get() = y1 - y0
        /** Interior extremes of a cubic component, as fractions of its parameter. */
        private fun roots(p0: Double, p1: Double, p2: Double, p3: Double): List<Double> {
            // a t² + b t + c is the component's derivative divided by three.
            val a = -p0 + 3 * p1 - 3 * p2 + p3
            val b = 2 * (p0 - 2 * p1 + p2)
            val c = p1 - p0
            val out = ArrayList<Double>(2)
            // A near-zero a leaves a linear derivative with the single root -c/b. If b is also
            // near zero, the component has no interior extreme.
            if (abs(a) < 1e-12) {
                if (abs(b) > 1e-12) out.add(-c / b)
            } else {
                val disc = b * b - 4 * a * c
                if (disc >= 0) { val ss = sqrt(disc); out.add((-b + ss) / (2 * a)); out.add((-b - ss) / (2 * a)) }
            }
            // Roots at 0 or 1 are end points already in the box; roots outside that range lie off
            // the segment.
            return out.filter { it > 0 && it < 1 }
        }
    }

    fun bounds(d: String): Bounds = Bounds().also { read(d, it) }

    private class Reader(val s: String) {
        var pos = 0
        /**
         * Spaces, commas, tabs and line breaks all count as separators.
         */
        fun space() { while (pos < s.length && (s[pos] == ' ' || s[pos] == ',' || s[pos] == '\n' || s[pos] == '\t' || s[pos] == '\r')) pos++ }
        /** Another number follows: digit, sign, or point. */
        fun more(): Boolean { space(); return pos < s.length && (s[pos].isDigit() || s[pos] == '-' || s[pos] == '+' || s[pos] == '.') }
        /**
         * A second point ends the number, so "0.5.5" reads as 0.5 and then .5. An e counts as an
         * exponent only when a digit or sign follows it.
         */
        fun num(): Double {
            space()
            val start = pos
            if (pos < s.length && (s[pos] == '-' || s[pos] == '+')) pos++
            var dot = false
            while (pos < s.length && (s[pos].isDigit() || (s[pos] == '.' && !dot))) { if (s[pos] == '.') dot = true; pos++ }
            if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E') && pos + 1 < s.length &&
                (s[pos + 1].isDigit() || s[pos + 1] == '-' || s[pos + 1] == '+')) {
                pos++; if (s[pos] == '-' || s[pos] == '+') pos++
                while (pos < s.length && s[pos].isDigit()) pos++
            }
            if (pos <= start) throw IllegalArgumentException("a number was due at $start in: $s")
            return s.substring(start, pos).toDouble()
        }
        /**
         * Reads exactly one character, so packed flags such as "11" give two flags.
         */
        fun flag(): Boolean { space(); val c = s[pos++]; if (c != '0' && c != '1') throw IllegalArgumentException("an arc flag was due in: $s"); return c == '1' }
    }
}
