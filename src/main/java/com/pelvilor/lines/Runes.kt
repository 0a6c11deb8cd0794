/*
 * Builds small line glyphs on point grids, varies them, turns them into short text codes and back,
 * and draws them as SVG shapes. generate and mutate build stroke lists through randomStroke, whose
 * fits and overlaps checks keep strokes from lying on one another, and both hand back glyphs
 * sorted by tidy so that equal glyphs give equal codes. encode gives the key that sheet and breed
 * use to drop duplicates. decode rebuilds a glyph only when every index and stroke passes the same
 * checks. All randomness comes from one closure made by rng, so for a given seed the calls must
 * run in the same order to repeat their results.
 */
package com.pelvilor.lines

import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// Line glyphs on small point grids: generation, mutation, a compact text code and SVG drawing.
// A glyph is up to six strokes between grid points, each straight or curved to one side, plus an optional ring and dot.

object Runes {

    /**
     * Strokes in s are [first point, second point, side], where side 0 is straight and 1 or 2
     * bends the curve one way or the other; r is a ring point, CENTRE or -1, and d is a dot point
     * or -1.
     */
    class Glyph(var g: Char, var s: MutableList<IntArray>, var r: Int = -1, var d: Int = -1)

    /**
     * curves is the chance that a new stroke is curved; generate accepts min and max in either
     * order and falls back to grid 'a' for an unknown key.
     */
    data class Settings(
        val min: Int = 2, val max: Int = 4, val grid: Char = 'a',
        val angles: String = "any", val joined: Boolean = false, val curves: Double = 0.0,
        val rings: Boolean = false, val dots: Boolean = false, val mirror: Boolean = false,
    )

    /**
     * Width then height in points; point p sits at column p % width, row p / width, so even grid
     * 'c' has only 16 points and each index fits in one base-36 character.
     */
    val GRIDS: Map<Char, IntArray> = mapOf('a' to intArrayOf(3, 3), 'b' to intArrayOf(3, 4), 'c' to intArrayOf(4, 4))
    const val MAX_LINES = 6
    /**
     * Ring position meaning the centre of the drawing rather than a grid point; it lies above
     * every point index and encodes as 'z'.
     */
    const val CENTRE = 99

    /**
     * Sorts by first point, then second point, then side, so tidy gives one order for any set of
     * strokes.
     */
    private val ORDER: Comparator<IntArray> = Comparator { a, b ->
        if (a[0] != b[0]) a[0] - b[0] else if (a[1] != b[1]) a[1] - b[1] else a[2] - b[2]
    }

    // Seeded generator in 32-bit arithmetic that wraps; returns values in [0, 1).
    fun rng(seed: Long): () -> Double {
        // The state lives in the closure, so each call advances it, and two closures made from the
        // same seed give the same sequence; only the low 32 bits of the seed count.
        var h = seed.toInt()
        return {
            h += 0x6D2B79F5
            var t = (h xor (h ushr 15)) * (h or 1)
            t = t xor (t + ((t xor (t ushr 7)) * (t or 61)))
            (t xor (t ushr 14)).toUInt().toDouble() / 4294967296.0
        }
    }

    /**
     * Gives 0..n-1 for n > 0, and 0 when n is 0.
     */
    private fun randomInt(rand: () -> Double, n: Int) = floor(rand() * n).toInt()

    /**
     * Example on grid 'b', which is 3 wide: point 7 is column 1, row 2.
     */
    private fun toCoords(g: Char, p: Int): IntArray { val w = GRIDS.getValue(g)[0]; return intArrayOf(p % w, Math.floorDiv(p, w)) }
    private fun points(g: Char) = GRIDS.getValue(g)[0] * GRIDS.getValue(g)[1]

    private fun angleOk(g: Char, a: Int, b: Int, angles: String): Boolean {
        val p = toCoords(g, a); val q = toCoords(g, b)
        val dx = abs(p[0] - q[0]); val dy = abs(p[1] - q[1])
        // 'square' allows only horizontal and vertical strokes, '45' adds exact diagonals such as
        // (0,0) to (2,2), and any other value allows every pair.
        return if (angles == "square") dx == 0 || dy == 0
        else if (angles == "45") dx == 0 || dy == 0 || dx == dy else true
    }

    /**
     * Puts the lower point first; swapping the ends reverses the chord, so the side flips between
     * 1 and 2 and controlPoint still bends the curve the same way.
     */
    private fun norm(s: IntArray): IntArray = if (s[0] < s[1]) intArrayOf(s[0], s[1], s[2])
        else intArrayOf(s[1], s[0], if (s[2] != 0) 3 - s[2] else 0)

    /**
     * cross is zero when b lies on the line through a with direction (dx, dy); along is b's
     * projection on that direction, scaled by its length.
     */
    private fun cross(dx: Int, a: IntArray, dy: Int, b: IntArray) = dx * (b[1] - a[1]) - dy * (b[0] - a[0])
    private fun along(dx: Int, a: IntArray, dy: Int, b: IntArray) = dx * (b[0] - a[0]) + dy * (b[1] - a[1])

    // Geometric overlap, not identity: a shorter straight line lying along a longer one overlaps it even though the point pairs differ.
    private fun overlaps(g: Char, s: IntArray, t: IntArray): Boolean {
        // Same endpoints count as overlapping whatever the sides, so a curve and a straight line,
        // or two opposite curves, never share one pair of points.
        if (s[0] == t[0] && s[1] == t[1]) return true
        // Curves between different point pairs are never treated as overlapping.
        if (s[2] != 0 || t[2] != 0) return false
        val p0 = toCoords(g, s[0]); val p1 = toCoords(g, s[1])
        val p2 = toCoords(g, t[0]); val p3 = toCoords(g, t[1])
        val dx = p1[0] - p0[0]; val dy = p1[1] - p0[1]
        // Both of t's points must lie on s's line; otherwise the strokes at most cross.
        if (cross(dx, p0, dy, p2) != 0 || cross(dx, p0, dy, p3) != 0) return false
        val u0 = min(along(dx, p0, dy, p2), along(dx, p0, dy, p3))
        // Projections run from 0 at s's first point to dx*dx+dy*dy at its second. Example on a
        // 3-wide grid: s = 0-1 and t = 1-2 give 1 and 2, clamped to 1 and 1, so lines that meet
        // end to end don't overlap; s = 0-2 and t = 1-2 give 2 and 4, which leaves a length of 2,
        // so they do.
        val u1 = min(max(along(dx, p0, dy, p2), along(dx, p0, dy, p3)), dx * dx + dy * dy)
        return max(u1, 0) - max(u0, 0) > 0
    }

    /**
     * Also rejects a stroke from a point to itself.
     */
    private fun fits(g: Char, strokes: List<IntArray>, s: IntArray) =
        s[0] != s[1] && strokes.none { overlaps(g, it, s) }

    /**
     * False on an empty list, which is why randomStroke tests isNotEmpty first.
     */
    private fun touches(strokes: List<IntArray>, s: IntArray) =
        strokes.any { it[0] == s[0] || it[0] == s[1] || it[1] == s[0] || it[1] == s[1] }

    private fun randomStroke(g: Char, strokes: List<IntArray>, set: Settings, rand: () -> Double): IntArray? {
        val pts = points(g)
        // Up to 60 random tries; returns null when none passes.
        for (i in 0 until 60) {
            val a = randomInt(rand, pts); val b = randomInt(rand, pts)
            if (a == b || !angleOk(g, a, b, set.angles)) continue
            val s = norm(intArrayOf(a, b, if (rand() < set.curves) 1 + randomInt(rand, 2) else 0))
            if (!fits(g, strokes, s)) continue
            // When joined is set, every stroke after the first must share an endpoint with one
            // already placed.
            if (set.joined && strokes.isNotEmpty() && !touches(strokes, s)) continue
            return s
        }
        return null
    }

    // Mirror left/right across the centre column.
    private fun mirrorPoint(g: Char, p: Int): Int {
        val w = GRIDS.getValue(g)[0]; val c = toCoords(g, p)
        // Keeps the row and reflects the column: on a 3-wide grid point 3 becomes 5, and points in
        // the centre column stay where they are.
        return c[1] * w + (w - 1 - c[0])
    }

    private fun mirrorStroke(g: Char, s: IntArray): IntArray {
        val a = mirrorPoint(g, s[0]); val b = mirrorPoint(g, s[1])
        // Reflection reverses the bend, so the side flips before norm settles the point order.
        return norm(intArrayOf(a, b, if (s[2] != 0) 3 - s[2] else 0))
    }

    fun tidy(glyph: Glyph): Glyph {
        // Replaces s with a new list that is normalised and sorted, then returns the same glyph it
        // was given.
        glyph.s = glyph.s.map { norm(it) }.sortedWith(ORDER).toMutableList()
        return glyph
    }

    fun generate(set: Settings, rand: () -> Double): Glyph {
        val grid = if (GRIDS.containsKey(set.grid)) set.grid else 'a'
        // Example: min 5 and max 2 give a range of 2 to 5; both ends are capped at MAX_LINES and
        // the lower end is at least 1.
        val min = min(MAX_LINES, max(1, min(set.min, set.max)))
        val max = min(MAX_LINES, max(set.min, set.max))
        var want = min + randomInt(rand, max - min + 1)
        val strokes = mutableListOf<IntArray>()
        if (set.mirror) want = ceil(want / 2.0).toInt()
        // A failed randomStroke just skips that stroke, so the glyph can end with fewer strokes
        // than want, or with none.
        for (i in 0 until want) { val s = randomStroke(grid, strokes, set, rand); if (s != null) strokes.add(s) }
        // Iterates over a copy because mirrors are appended to strokes. A mirror is dropped at max
        // strokes or when it overlaps, as a stroke that is its own mirror does. Example: want 5
        // with max 5 gives 3 random strokes and at most 2 mirrors.
        if (set.mirror) for (s in strokes.toList()) { val m = mirrorStroke(grid, s); if (strokes.size < max && fits(grid, strokes, m)) strokes.add(m) }
        val glyph = Glyph(grid, strokes)
        // One draw decides the mark and is taken even when both flags are off, so a generated
        // glyph never has both a ring and a dot; rings go to CENTRE six times in ten.
        val r = rand()
        if (set.dots && r < 0.35) glyph.d = randomInt(rand, points(grid))
        else if (set.rings && r > 0.7) glyph.r = if (rand() < 0.6) CENTRE else randomInt(rand, points(grid))
        return tidy(glyph)
    }

    /**
     * Each of up to 40 attempts makes one edit, or two edits three times in ten. An attempt counts
     * only if every edit succeeds, a stroke remains and the tidied code differs from the parent's;
     * otherwise the method falls back to generate.
     */
    fun mutate(parent: Glyph, set: Settings, rand: () -> Double): Glyph {
        val g = parent.g; val pts = points(g); val w = GRIDS.getValue(g)[0]; val h = GRIDS.getValue(g)[1]
        for (attempt in 0 until 40) {
            // Fresh copies for each attempt keep the parent and later attempts clear of a failed
            // try.
            val strokes = parent.s.map { it.copyOf() }.toMutableList()
            val glyph = Glyph(g, strokes, parent.r, parent.d)
            var ok = true
            val edits = 1 + (if (rand() < 0.3) 1 else 0)
            for (e in 0 until edits) {
                // i is drawn before the branch is known; with no strokes it is 0, and only
                // branches that need no index can run.
                val r = rand(); val i = randomInt(rand, strokes.size); var done = false
                // Conditions are tested in order, so a failed size test falls through: r = 0.7
                // with six strokes cannot add and removes a stroke instead. If no branch applies,
                // the attempt fails.
                when {
                    r < 0.45 && strokes.isNotEmpty() -> {
                        val which = randomInt(rand, 2); val c = toCoords(g, strokes[i][which])
                        val step = arrayOf(intArrayOf(1, 0), intArrayOf(-1, 0), intArrayOf(0, 1), intArrayOf(0, -1))[randomInt(rand, 4)]
                        val nx = c[0] + step[0]; val ny = c[1] + step[1]
                        // A step off the grid leaves done false and ends the attempt.
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h) {
                            val moved = strokes[i].copyOf(); moved[which] = ny * w + nx; val t = norm(moved)
                            val others = strokes.filterIndexed { j, _ -> j != i }
                            // Checked only against the other strokes, so the stroke's old position
                            // never blocks its move; a move onto the other endpoint fails in fits.
                            if (angleOk(g, t[0], t[1], set.angles) && fits(g, others, t)) { strokes[i] = t; done = true }
                        }
                    }
                    r < 0.65 && strokes.isNotEmpty() -> {
                        val others = strokes.filterIndexed { j, _ -> j != i }
                        val s = randomStroke(g, others, set, rand)
                        if (s != null) { strokes[i] = s; done = true }
                    }
                    r < 0.8 && strokes.size < MAX_LINES -> {
                        val s = randomStroke(g, strokes, set, rand)
                        if (s != null) { strokes.add(s); done = true }
                    }
                    r < 0.95 && strokes.size > 1 -> { strokes.removeAt(i); done = true }
                    // Toggles the ring off, or on at CENTRE or at a random point; skipped while a
                    // dot exists, so mutate never adds a ring beside a dot.
                    set.rings && glyph.d < 0 -> {
                        glyph.r = if (glyph.r >= 0) -1 else (if (rand() < 0.6) CENTRE else randomInt(rand, pts))
                        done = true
                    }
                }
                if (!done) { ok = false; break }
            }
            // tidy also sorts the glyph that is returned; the parent is encoded as it stands, so
            // the comparison relies on its strokes already being in tidy order.
            if (ok && strokes.isNotEmpty() && encode(tidy(glyph)) != encode(parent)) return glyph
        }
        return generate(set, rand)
    }

    private fun toBase36(p: Int) = p.toString(36)

    /**
     * Example: grid 'a', a straight stroke 0-2, a side-1 curve 2-8 and a ring at CENTRE encode as
     * "a020281Rz".
     */
    fun encode(glyph: Glyph): String {
        val sb = StringBuilder().append(glyph.g)
        for (s in glyph.s) sb.append(toBase36(s[0])).append(toBase36(s[1])).append(s[2])
        if (glyph.r >= 0) sb.append('R').append(if (glyph.r == CENTRE) "z" else toBase36(glyph.r))
        if (glyph.d >= 0) sb.append('D').append(toBase36(glyph.d))
        return sb.toString()
    }

    private val CODE = Regex("([abc])((?:[0-9a-f][0-9a-f][012]){1,6})(?:R([0-9a-fz]))?(?:D([0-9a-f]))?")

    fun decode(code: String?): Glyph? {
        // The longest code the pattern allows is 1 + 18 + 2 + 2 = 23 characters, so longer input
        // is refused before matching.
        if (code == null || code.length > 40) return null
        val m = CODE.matchEntire(code) ?: return null
        val g = m.groupValues[1][0]; val pts = points(g)
        val strokes = mutableListOf<IntArray>()
        val glyph = Glyph(g, strokes)
        val body = m.groupValues[2]; var i = 0
        while (i < body.length) {
            val s = intArrayOf(Character.digit(body[i], 36), Character.digit(body[i + 1], 36), body[i + 2] - '0')
            // An index past the grid (9 and up on 'a'), a zero-length stroke or an overlap with an
            // earlier stroke rejects the whole code; angles are not checked.
            if (s[0] >= pts || s[1] >= pts || !fits(g, strokes, norm(s))) return null
            strokes.add(norm(s)); i += 3
        }
        m.groups[3]?.value?.let {
            // 'z' becomes CENTRE, which skips the range check below.
            glyph.r = if (it == "z") CENTRE else Character.digit(it[0], 36)
            if (glyph.r != CENTRE && glyph.r >= pts) return null
        }
        m.groups[4]?.value?.let {
            glyph.d = Character.digit(it[0], 36)
            if (glyph.d >= pts) return null
        }
        return tidy(glyph)
    }

    // Deterministic for a given seed; skips codes in avoid and duplicates.
    fun sheet(set: Settings, seed: Long, count: Int, avoid: Set<String> = emptySet()): List<Glyph> {
        // seen starts as a copy of avoid, so the caller's set stays unchanged while later glyphs
        // are checked against earlier ones.
        val rand = rng(seed); val out = mutableListOf<Glyph>(); val seen = avoid.toMutableSet()
        var guard = 0
        // At most count*60 generations, so the list may come back shorter than count when the
        // settings allow few distinct glyphs.
        while (out.size < count && guard < count * 60) {
            guard++
            val glyph = generate(set, rand); val code = encode(glyph)
            if (glyph.s.isNotEmpty() && !seen.contains(code)) { seen.add(code); out.add(glyph) }
        }
        return out
    }

    // Mutates a kept glyph three times in four, otherwise generates a fresh one; deterministic for a given seed.
    fun breed(kept: List<Glyph>, set: Settings, seed: Long, count: Int): List<Glyph> {
        val rand = rng(seed)
        // Parent codes go in seen first, so no child repeats a kept glyph or another child.
        val out = mutableListOf<Glyph>(); val seen = kept.map { encode(it) }.toMutableSet()
        var guard = 0
        while (out.size < count && guard < count * 60) {
            guard++
            val child = if (kept.isNotEmpty() && rand() < 0.75) mutate(kept[randomInt(rand, kept.size)], set, rand)
                else generate(set, rand)
            // tidy sorts the child in place before encoding, so equal stroke sets give equal keys.
            val code = encode(tidy(child))
            if (child.s.isNotEmpty() && !seen.contains(code)) { seen.add(code); out.add(child) }
        }
        return out
    }

    data class Traits(
        val lines: Int, val diagonal: Boolean, val curve: Boolean,
        val joined: Boolean, val ring: Boolean, val dot: Boolean,
    )

    fun traits(glyph: Glyph): Traits {
        val g = glyph.g
        /**
         * A stroke is diagonal when both its column and its row change.
         */
        val diag = glyph.s.any { s ->
            toCoords(g, s[0]).let { p -> toCoords(g, s[1]).let { q -> p[0] != q[0] && p[1] != q[1] } }
        }
        val curve = glyph.s.any { it[2] != 0 }
        /**
         * Breadth-first search from stroke 0 over strokes that share endpoints; seen holds stroke
         * indices and f is the read position in it.
         */
        val seen = mutableListOf(0)
        var f = 0
        while (f < seen.size) {
            for (i in glyph.s.indices) if (i !in seen && touches(listOf(glyph.s[seen[f]]), glyph.s[i])) { seen.add(i) }
            f++
        }
        /**
         * joined means every stroke was reached; with no strokes, seen still holds index 0, so
         * joined is false.
         */
        return Traits(glyph.s.size, diag, curve, seen.size == glyph.s.size, glyph.r >= 0, glyph.d >= 0)
    }

    data class Tally(val n: Int, val lines: Int, val diagonal: Int, val joined: Int, val ring: Int, val dot: Int, val curve: Int)

    /**
     * lines totals the strokes; every other field counts the glyphs that have that trait.
     */
    fun tally(glyphs: List<Glyph>): Tally {
        var lines = 0; var diag = 0; var joined = 0; var ring = 0; var dot = 0; var curve = 0
        for (g in glyphs) { val t = traits(g); lines += t.lines
            if (t.diagonal) diag++; if (t.joined) joined++; if (t.ring) ring++; if (t.dot) dot++; if (t.curve) curve++ }
        return Tally(glyphs.size, lines, diag, joined, ring, dot, curve)
    }

    // Slope of the cut on angled ends.
    private val SLANT = StrictMath.tan(0.6632251157578452)

    private fun sgn(d: Double) = if (d < 0) -1 else if (d > 0) 1 else 0
    /**
     * Cross product of b - a and c - a: positive for a turn one way, negative the other, zero when
     * the three points are collinear.
     */
    private fun cr(a: DoubleArray, b: DoubleArray, c: DoubleArray) = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])

    /**
     * Convex hull by monotone chain: points are sorted by x then y, one chain is built forward and
     * one backward, and a point is popped while the turn is not strictly positive, so collinear
     * and repeated points drop out.
     */
    private fun hull(pts: List<DoubleArray>): List<DoubleArray> {
        val t = pts.sortedWith(Comparator { a, b -> sgn(a[0] - b[0]).let { if (it == 0) sgn(a[1] - b[1]) else it } })
        val h = mutableListOf<DoubleArray>(); val up = mutableListOf<DoubleArray>()
        for (p in t) { while (h.size > 1 && cr(h[h.size - 2], h[h.size - 1], p) <= 0) h.removeAt(h.size - 1); h.add(p) }
        for (p in t.reversed()) { while (up.size > 1 && cr(up[up.size - 2], up[up.size - 1], p) <= 0) up.removeAt(up.size - 1); up.add(p) }
        // Each chain's last point is the other chain's first, so both drop it to avoid repeats.
        return h.dropLast(1) + up.dropLast(1)
    }

    // Formats to at most two decimals without trailing zeros, working in integer hundredths.
    fun f(v: Double): String {
        val r = Math.round(v * 100)
        // A value that rounds to zero hundredths prints as "0", never as "-0".
        if (r == 0L) return "0"
        val a = abs(r); val i = a / 100; val f = (a % 100).toInt()
        // Examples: 12.5 gives 1250 hundredths and prints "12.5", 3.07 prints "3.07", -1.2 prints
        // "-1.2" and 4.0 prints "4".
        val frac = if (f == 0) "" else if (f % 10 == 0) ".${f / 10}" else ".${f.toString().padStart(2, '0')}"
        return "${if (r < 0) "-" else ""}$i$frac"
    }

    private fun pointAt(glyph: Glyph, x0: Double, cell: Double, y0: Double, p: Int): DoubleArray {
        val c = toCoords(glyph.g, p)
        return doubleArrayOf(x0 + c[0] * cell, y0 + c[1] * cell)
    }

    /**
     * The point is offset from the chord's midpoint by 0.42 of the chord length, at right angles
     * to it, on the side given by s[2]. Example: a = (0,0), b = (60,0) and side 1 give (30, 25.2).
     */
    private fun controlPoint(s: IntArray, a: DoubleArray, b: DoubleArray): DoubleArray {
        val side = if (s[2] == 1) 1 else -1
        return doubleArrayOf(
            (a[0] + b[0]) / 2 - (b[1] - a[1]) * 0.42 * side, (a[1] + b[1]) / 2 + (b[0] - a[0]) * 0.42 * side,
        )
    }

    private fun unitVector(a: DoubleArray, b: DoubleArray): DoubleArray {
        val dx = b[0] - a[0]; val dy = b[1] - a[1]
        // A zero-length segment gives (0, 0) instead of NaN.
        val m = sqrt(dx * dx + dy * dy).let { if (it == 0.0) 1.0 else it }
        return doubleArrayOf(dx / m, dy / m)
    }

    /**
     * One stroke end at a shared point: its two edge points and the direction from that point into
     * the stroke.
     */
    private class Joint(val start: DoubleArray, val end: DoubleArray, val dir: DoubleArray)

    fun draw(glyph: Glyph, weight: Double = 6.0, ox: Double = 0.0, oy: Double = 0.0, ends: String = "square"): String {
        val g = glyph.g
        val w = GRIDS.getValue(g)[0]
        val h = GRIDS.getValue(g)[1]
        /**
         * The longer side of the grid spans 60 units centred on (ox + 50, oy + 50). Example: grid
         * 'b' (3 by 4) has cell 20, x0 = ox + 30 and y0 = oy + 20.
         */
        val maxCells = max(w - 1, h - 1)
        val cell = 60.0 / maxCells
        val x0 = (ox + 50) - (w - 1) * cell / 2.0
        val y0 = (oy + 50) - (h - 1) * cell / 2.0
        // A weight of zero or NaN falls back to the default; the stroke width scales with the cell size.
        val w2 = (if (weight == 0.0 || weight.isNaN()) 6.0 else weight) * sqrt(cell / 30)
        /**
         * j is the distance of each edge from the centre line. Example: cell 20 gives w2 = 6 ×
         * sqrt(2/3), which prints as 4.9.
         */
        val j = w2 / 2

        var shapes = ""

        if (ends == "round") {
            // Round ends: one stroked path of straight lines and quadratic curves.
            val d = StringBuilder()
            // Each stroke starts its own subpath with M; round caps and joins cover the shared
            // points, so no joint shapes are needed.
            for (s in glyph.s) {
                val a = pointAt(glyph, x0, cell, y0, s[0])
                val b = pointAt(glyph, x0, cell, y0, s[1])
                d.append('M').append(f(a[0])).append(' ').append(f(a[1]))
                if (s[2] == 0) d.append('L').append(f(b[0])).append(' ').append(f(b[1]))
                else {
                    val c = controlPoint(s, a, b)
                    d.append('Q').append(f(c[0])).append(' ').append(f(c[1]))
                        .append(' ').append(f(b[0])).append(' ').append(f(b[1]))
                }
            }
            shapes += "<path d=\"$d\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"${f(w2)}\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
        } else {
            // How many stroke ends meet at each point.
            val counts = HashMap<Int, Int>()
            for (s in glyph.s) { counts[s[0]] = (counts[s[0]] ?: 0) + 1; counts[s[1]] = (counts[s[1]] ?: 0) + 1 }
            // Any ends value other than "angled" leaves free ends cut straight across at the grid
            // point.
            val slant = if (ends == "angled") SLANT else 0.0
            val d = StringBuilder(); val hulls = StringBuilder()
            // Joints per point, visited in ascending point order.
            val joints = TreeMap<Int, MutableList<Joint>>()

            // Each stroke becomes one closed polygon: its centre line offset by j to the left and
            // to the right.
            for (s in glyph.s) {
                val a = pointAt(glyph, x0, cell, y0, s[0]); val b = pointAt(glyph, x0, cell, y0, s[1])
                val center = if (s[2] == 0) mutableListOf(a, b) else (
                    // 17 samples along the quadratic curve, both endpoints included.
                    (0..16).map { step ->
                        val t = step / 16.0; val u = 1 - t; val c = controlPoint(s, a, b)
                        doubleArrayOf(u * u * a[0] + 2 * u * t * c[0] + t * t * b[0], u * u * a[1] + 2 * u * t * c[1] + t * t * b[1])
                    })
                val n = center.size
                val left = mutableListOf<DoubleArray>(); val right = mutableListOf<DoubleArray>()
                for (i in 0 until n) {
                    // ta and tb are the directions of the segments before and after point i,
                    // clamped at the ends; for a straight line both are the whole chord.
                    val ta = unitVector(center[max(0, i - 1)], center[min(n - 1, max(1, i))])
                    val tb = unitVector(center[min(n - 2, i)], center[min(n - 1, i + 1)])
                    val mx = ta[0] + tb[0]; val my = ta[1] + tb[1]
                    val m = sqrt(mx * mx + my * my).let { if (it == 0.0) 1.0 else it }
                    // The offset is at right angles to the averaged tangent, and its length stays
                    // j at bends.
                    val px = -my / m * j; val py = mx / m * j
                    left.add(doubleArrayOf(center[i][0] + px, center[i][1] + py))
                    right.add(doubleArrayOf(center[i][0] - px, center[i][1] - py))
                }
                // da and db point outward beyond the first and last centre points.
                val da = unitVector(center[1], center[0]); val db = unitVector(center[n - 2], center[n - 1])
                val caps = listOf(Triple(0, da, s[0]), Triple(n - 1, db, s[1]))
                for (k in caps.indices) {
                    val (idx, dir, p) = caps[k]
                    // An end at a point that another stroke also uses stays flat and is recorded
                    // as a Joint, whose dir points back into the stroke, for the joint hull to
                    // fill.
                    if ((counts[p] ?: 0) > 1) joints.getOrPut(p) { mutableListOf() }.add(Joint(left[idx], right[idx], doubleArrayOf(-dir[0], -dir[1])))
                    else if (slant != 0.0) {
                        // Push the two edge points of a free end opposite ways along the stroke, so the end is cut at a slant.
                        val side = if (k == 0) 1 else -1
                        // At both ends the left edge moves back along the path and the right edge
                        // moves forward, each by j*slant, so the two cuts of one stroke are
                        // parallel.
                        val dx = dir[0] * j * slant * side; val dy = dir[1] * j * slant * side
                        left[idx] = doubleArrayOf(left[idx][0] + dx, left[idx][1] + dy)
                        right[idx] = doubleArrayOf(right[idx][0] - dx, right[idx][1] - dy)
                    }
                }
                val poly = left + right.reversed()
                d.append('M').append(poly.joinToString("L") { "${f(it[0])} ${f(it[1])}" }).append('Z')
            }

            for ((p, arms) in joints) {
                val V = pointAt(glyph, x0, cell, y0, p)
                // The hull of the point and every arm's edge points fills the space between the
                // flat ends that meet there; with three or more arms no corner is added.
                val pts = mutableListOf<DoubleArray>(V)
                for (arm in arms) { pts.add(arm.start); pts.add(arm.end) }
                if (arms.size == 2) {
                    val a = arms[0]; val b = arms[1]
                    // Unless the arms lie within 60 degrees of each other, add the point where their outer edges meet.
                    if (a.dir[0] * b.dir[0] + a.dir[1] * b.dir[1] < 0.5) {
                        // sa is arm a's edge point on the side away from b, and sb the same for b,
                        // so the lines through them are the outer edges.
                        val sa = if ((a.start[0] - V[0]) * b.dir[0] + (a.start[1] - V[1]) * b.dir[1] < 0) a.start else a.end
                        val sb = if ((b.start[0] - V[0]) * a.dir[0] + (b.start[1] - V[1]) * a.dir[1] < 0) b.start else b.end
                        // den is zero for parallel arms, as in a straight continuation, where the
                        // edges never meet and no point is added.
                        val den = a.dir[0] * b.dir[1] - a.dir[1] * b.dir[0]
                        if (abs(den) > 0.000001) {
                            // Finds t so that sa + t·a.dir lies on b's outer edge. Example: point
                            // (0,0), a.dir = (1,0), b.dir = (0,1), half width j: sa = (0,-j), sb =
                            // (-j,0), den = 1 and t = -j, which adds the outer corner (-j,-j).
                            val t = ((sb[0] - sa[0]) * b.dir[1] - (sb[1] - sa[1]) * b.dir[0]) / den
                            pts.add(doubleArrayOf(sa[0] + a.dir[0] * t, sa[1] + a.dir[1] * t))
                        }
                    }
                }
                hulls.append('M').append(hull(pts).joinToString("L") { "${f(it[0])} ${f(it[1])}" }).append('Z')
            }

            // Joint hulls go in a second filled path, left out when no point is shared.
            val hullsPart = if (hulls.isNotEmpty()) "<path d=\"$hulls\" fill=\"currentColor\"/>" else ""
            shapes += "<path d=\"$d\" fill=\"currentColor\"/>$hullsPart"
        }
        if (glyph.r >= 0) {
            // A CENTRE ring sits at the middle of the 100-unit square and a point ring on its grid
            // point; the radius is half a cell and the line width matches the strokes.
            val cc = if (glyph.r == CENTRE) doubleArrayOf(ox + 50, oy + 50) else pointAt(glyph, x0, cell, y0, glyph.r)
            shapes += "<circle cx=\"${f(cc[0])}\" cy=\"${f(cc[1])}\" r=\"${f(cell * 0.5)}\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"${f(w2)}\"/>"
        }
        if (glyph.d >= 0) {
            // A round dot has radius 1.05*w2; otherwise the dot is a square of side 2*w2 centred
            // on the point.
            val dc = pointAt(glyph, x0, cell, y0, glyph.d)
            // A dot is filled: a circle with round ends, a square otherwise.
            shapes += if (ends == "round")
                "<circle cx=\"${f(dc[0])}\" cy=\"${f(dc[1])}\" r=\"${f(w2 * 1.05)}\" fill=\"currentColor\"/>"
            else
                "<rect x=\"${f(dc[0] - w2)}\" y=\"${f(dc[1] - w2)}\" width=\"${f(w2 * 2)}\" height=\"${f(w2 * 2)}\" fill=\"currentColor\"/>"
        }
        /**
         * The result is a string of SVG elements with no enclosing svg tag.
         */
        return shapes
    }
}
