/*
 * Builds SVG path strings for animated glyph patterns from a shared Params record. Each pattern
 * gets one StringBuilder per depth band from strings and computes every glyph from its index and
 * the time T. It drops glyphs whose values are non-finite or degenerate, routes each fragment
 * through put by a depth in [0,1], and returns the bands through out. fam and arcAt supply
 * per-index factors, while pie builds one slice path on its own. No shared state is written, so
 * calls need no particular order.
 */
package com.pelvilor.lines

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The chaotic line engines. Each pattern builds SVG path data for a set of glyphs, split into
 * depth bands so the renderer can draw each band with its own opacity. Trig values that diverge
 * (NaN/Infinity) are skipped, so glyphs briefly vanish when a trig value breaks.
 */
object Field {

    val PATTERNS = listOf("arcs", "motes", "flares", "bars", "lattice", "burst", "fall")

    /**
     * TAU is 2π to four decimals; arcs wraps spans with it and pie turns fractions into angles
     * with it.
     */
    const val TAU = 6.2832
    /**
     * PER is both the number of seat marks per row in fall and the amount each row's start index
     * advances along the path.
     */
    const val PER = 13

    // Grid cells (x, y, weighted distance from the centre), nearest first; used by the lattice pattern.
    private val CELL: List<DoubleArray> = buildList {
        // The grid is 9 × 7, so 63 cells. The x term is weighted by 0.55, and ties sort by x then
        // y. The first cell is (0,0,0) and the last is (4,3,17.8).
        for (xi in -4..4) {
            for (yi in -3..3) {
                add(doubleArrayOf(xi.toDouble(), yi.toDouble(), xi * xi * 0.55 + yi * yi))
            }
        }
    }.sortedWith(compareBy<DoubleArray>({ it[2] }, { it[0] }, { it[1] }))

    val CELLS: Int = CELL.size

    /**
     * W and H are the canvas size; each pattern reads only the fields it uses, such as path,
     * scroll and rows for fall, or r and frac for pie.
     */
    data class Params(
        val W: Double,
        val H: Double,
        val n: Double = 0.0,       // glyph count
        val T: Double = 0.0,       // accumulated time
        val size: Double = 0.0,
        val bands: Int = 0,        // depth bands; 0 uses the pattern's default
        val path: String = "",
        val scroll: Double = 0.0,
        val rows: Double = 0.0,
        val r: Double = 0.0,       // pie radius; 0 or NaN uses a default
        val frac: Double = 0.0,    // pie fraction
    )

    fun f1(v: Double): String = Js.num(v, 1)

    private fun isFinite(v: Double) = !(v.isNaN() || v.isInfinite())

    class Arc(val cx: Double, val cy: Double, val r: Double, val i: Double, val k: Double)

    fun clamp(v: Double, a: Double, b: Double) = if (v < a) a else if (v > b) b else v

    /**
     * A non-finite result becomes 0, so callers get a finite number.
     */
    fun pulse(t: Double): Double {
        val s = abs(Js.sin(Js.tan(t)))
        return if (isFinite(s)) s else 0.0
    }

    private fun strings(o: Params, dflt: Int): List<StringBuilder> {
        // A non-zero o.bands overrides the pattern default, and a default of 0 is treated as 1.
        val layers = if (o.bands != 0) o.bands else if (dflt == 0) 1 else dflt
        return List(layers) { _ -> StringBuilder() }
    }

    /**
     * With 3 bands, z=0.5 gives floor(1.5)=1, and z=1.0 gives 3, clamped to 2. A NaN z passes
     * through clamp unchanged and converts to 0, so it lands in band 0.
     */
    private fun put(d: List<StringBuilder>, z: Double, s: String) {
        // Depth z in [0,1] picks the band.
        d[clamp(floor(z * d.size), 0.0, (d.size - 1).toDouble()).toInt()].append(s)
    }

    /**
     * Uses relative moves, so a negative w or h draws the rectangle left of or above (x,y); the
     * patterns rely on this for signed sizes.
     */
    private fun rect(x: Double, y: Double, w: Double, h: Double): String {
        return "M${f1(x)} ${f1(y)}h${f1(w)}v${f1(h)}h${f1(-w)}z"
    }

    /**
     * A NaN count gives 0, fractions round down (4.7 gives 4), and negatives give 0.
     */
    private fun count(o: Params) = if (o.n.isNaN()) 0 else max(0.0, floor(o.n)).toInt()

    private fun out(d: List<StringBuilder>) = d.map { it.toString() }

    /** Trig factors for index p at time d; the cosine is kept away from zero. */
    class Fam(val i: Double, val j: Double, val k: Double)

    /**
     * Nudging a near-zero cosine to 0.0001 keeps d / c from dividing by zero; negative near-zero
     * values are also mapped to +0.0001.
     */
    fun fam(p: Double, d: Double): Fam {
        val c0 = Js.cos(p)
        val c = if (c0 > -0.0001 && c0 < 0.0001) 0.0001 else c0
        return Fam(c, Js.tan(d / c), Js.sin(d * c))
    }

    /**
     * The radius is the smaller of |j|·base·(0.2·size+0.03) and the cap base·(1.1·size+0.3), where
     * base is the shorter side. A non-finite radius becomes 0, which arcs then skips.
     */
    fun arcAt(p: Int, o: Params): Arc {
        val w = fam(p.toDouble(), o.T)
        val arcBase = min(o.W, o.H)
        var r = min(abs(w.j) * arcBase * (0.2 * o.size + 0.03),
            arcBase * (o.size * 1.1 + 0.3))
        if (!isFinite(r)) r = 0.0
        return Arc(
            o.W / 2 + o.W / 2 * w.k * 0.92,
            o.H / 2 + o.H / 2 * w.i * 0.84,
            r,
            w.i, w.k,
        )
    }

    /** Circular arc segments, one per index, placed by arcAt. */
    fun arcs(o: Params): List<String> {
        val d = strings(o, 4)
        val n = count(o)
        // Indices start at 1 here; the other patterns start at 0.
        for (i in 1..n) {
            val arc = arcAt(i, o)
            if (arc.r <= 1.2) continue

            val a0 = arc.i * 3.0
            // Kotlin's % keeps the dividend's sign, so a negative remainder is lifted by TAU. With
            // i=0.5 and k=0.2, 0.6 − 1.5 = −0.9 becomes 5.3832.
            var span = (3.0 * arc.k - a0) % TAU
            if (span < 0) span += TAU
            if (span < 0.02) continue  // collapsed — nothing to show this frame

            val depth = abs(arc.i)
            val x0 = arc.cx + arc.r * Js.cos(a0)
            val y0 = arc.cy + arc.r * Js.sin(a0)
            val a1 = a0 + span
            val x1 = arc.cx + arc.r * Js.cos(a1)
            val y1 = arc.cy + arc.r * Js.sin(a1)
            // The large-arc flag is set above π, so the 5.3832 span draws the long way round.
            put(d, depth, "M${f1(x0)} ${f1(y0)}A${f1(arc.r)} ${f1(arc.r)} 0 " +
                "${if (span > 3.1416) 1 else 0} 1 ${f1(x1)} ${f1(y1)}")
        }
        return out(d)
    }

    fun motes(o: Params): List<String> {
        val d = strings(o, 3)
        val n = count(o)
        val base = min(o.W, o.H) * 0.012
        val lim = min(o.W, o.H) * (0.05 + o.size * 0.12)
        for (i in 0 until n) {
            val f = fam((i + 201).toDouble(), o.T)
            val px = f.j / f.k * base
            val py = f.j / f.i * base
            // A near-zero k makes the ratios non-finite; such motes are dropped rather than
            // clamped.
            if (!isFinite(px) || !isFinite(py)) continue
            val pcx = clamp(px, -lim, lim)
            val pcy = clamp(py, -lim, lim)
            // Motes under 0.6 in both directions are skipped as too small to draw.
            if (abs(pcx) < 0.6 && abs(pcy) < 0.6) continue
            val dep = abs(f.i)
            val mx = o.W / 2 + o.W / 2 * f.k * 0.92
            val my = o.H / 2 + o.H / 2 * f.i * 0.84
            put(d, dep, rect(mx, my, pcx, pcy))
        }
        return out(d)
    }

    fun flares(o: Params): List<String> {
        val d = strings(o, 3)
        val n = count(o)
        val L = min(o.W, o.H) * (0.02 + o.size * 0.03)
        for (i in 0 until n) {
            val f = fam((i + 601).toDouble(), o.T)
            // j and k are divided by each other below, so near-zero values are rejected first.
            if (!isFinite(f.j) || abs(f.j) < 0.0001 || abs(f.k) < 0.0001) continue
            val xSpread = o.W / 2 + o.W * 0.3 * f.j
            if (xSpread < -20 || xSpread > o.W + 20) continue
            val cl = Js.tan(f.k / f.j)
            val rh = Js.tan(f.j / f.k)
            if (!isFinite(cl) || !isFinite(rh)) continue
            val dep = abs(f.k)
            // Clamping each tangent to ±5 limits a flare to 5·L on each axis.
            val ray = L * clamp(cl, -5.0, 5.0)
            val rv = L * clamp(rh, -5.0, 5.0)
            val my = o.H / 2 + o.H / 2 * 0.9 * f.k
            put(d, dep, rect(xSpread, my, ray, rv))
        }
        return out(d)
    }

    fun bars(o: Params): List<String> {
        val d = strings(o, 3)
        val n = count(o)
        val len = min(o.W, o.H) * (0.02 + o.size * 0.05)
        val cap = o.H * 0.42
        for (i in 0 until n) {
            // Bars use only the index, not fam, so y and depth stay fixed and only x moves with
            // time.
            val c0 = Js.cos((i + 401).toDouble())
            val c = if (c0 > -0.0001 && c0 < 0.0001) 0.0001 else c0
            val dep = abs(c)
            val x = o.W / 2 + o.W / 2 * 0.94 * Js.sin(o.T * c)
            val y = o.H / 2 + o.H / 2 * 0.88 * c
            // Dividing by c lengthens bars near c=0, so the height is clamped to ±0.42·H. With len
            // 10, c 0.05 and H 300, 200 becomes 126.
            val raw = len / c
            val h = clamp(raw, -cap, cap)
            put(d, dep, "M${f1(x)} ${f1(y)}v${f1(h)}")
        }
        return out(d)
    }

    fun lattice(o: Params): List<String> {
        val d = strings(o, 3)
        val n = count(o)
        // Cells are taken nearest first, so a larger n grows the lattice outward from the centre,
        // up to 63 cells.
        val reach = min(n, CELL.size)
        val s = min(o.W / 9.5, o.H / 7.5)
        val amt = 0.1 + o.size * 0.5
        val maxM = CELL[CELL.size - 1][2]
        for (i in 0 until reach) {
            val cell = CELL[i]
            val x = cell[0]
            val y = cell[1]
            // Depth falls with distance. The centre gives 1.0, which is the last band, and a
            // corner gives 1 − 17.8/18.8 ≈ 0.053, which is band 0.
            val dep = 1.0 - cell[2] / (maxM + 1)
            val cx = s * x * (1 - ((1 - Js.cos((abs(y) + 1) * o.T))) * amt)
            val cy = s * y * (1 - ((1 - Js.cos((abs(x) + 1) * o.T * 0.8 + 1)) * amt))
            val size = 0.14 * s
            // Width and height can go negative; subtracting half of each keeps the rectangle
            // centred on the cell.
            val w = Js.sin(o.T * x * 2 + y + 1) * size
            val h = size * Js.cos(o.T * 2 + x)
            put(d, dep, rect(
                o.W / 2 + cx - w / 2,
                o.H / 2 + cy - h / 2,
                w, h,
            ))
        }
        return out(d)
    }

    fun burst(o: Params): List<String> {
        val d = strings(o, 3)
        val n = count(o)
        // A ring × ring grid with ring = ⌈√n⌉ is walked until the counter k has visited n slots.
        // For example, n=10 gives a 4×4 grid that returns after 10 slots.
        val ring = ceil(sqrt(n.toDouble())).toInt()
        val ray = min(o.W, o.H) * (0.04 + o.size * 0.05)
        var k = 0
        for (p in 1..ring) {
            for (q in 1..ring) {
                if (k++ >= n) return out(d)
                val ca = Js.cos(p.toDouble())
                val cb = Js.sin(ca * q)
                val v = Js.tan(o.T * cb * ca)
                // Dropping |v| above 1.25 keeps dep = 1 − |v|/1.25 within [0,1].
                if (!isFinite(v) || abs(v) > 1.25) continue
                val sx = ray * v * ca
                val sy = -ray * v * cb
                if (abs(sx) < 0.5 && abs(sy) < 0.5) continue
                val dep = 1 - abs(v) / 1.25
                put(d, dep, rect(
                    o.W / 2 + o.W / 2 * v * Js.cos(p.toDouble()) * Js.cos(p.toDouble()),
                    o.H / 2 + o.H / 2 * cb * v * Js.sin(q.toDouble()),
                    sx, sy,
                ))
            }
        }
        // Reached when n is 0, since ring is then 0, or when n fills the grid exactly, as with
        // n=4.
        return out(d)
    }

    /** Scrolling rows of PER seat marks, each row starting further along the path. */
    fun fall(o: Params): List<String> {
        val d = strings(o, 1)
        val n = count(o)
        val path = o.path
        // A rows value of 0 means one row per glyph; values below 1 become 1.
        val rows = max(if (o.rows == 0.0) n.toDouble() else o.rows, 1.0)
        val sz = min(o.W, o.H) * 0.014
        val travel = o.H + sz * 6
        val step = travel / rows
        // Returns before path.length is used as a modulus below.
        if (path.isEmpty()) return out(d)
        for (i in 0 until n) {
            // The double modulo handles negative scroll. With travel 100, −30 % 100 = −30, plus
            // 100 is 70, and 70 % 100 = 70; subtracting 3·sz lets rows enter above the top edge.
            val y = ((i * step + o.scroll) % travel + travel) % travel - sz * 3
            // Each row starts PER characters further along the path, wrapping; with length 20,
            // row 3 starts at 39 % 20 = 19, so only one seat fits before the break.
            val h = i * PER % path.length
            for (seat in 0 until PER) {
                val idx = h + seat
                if (idx >= path.length) break
                // Seats spread over the middle 80% of the width, each centred in its 1/PER slot.
                val x = o.W * (0.1 + (seat.toDouble() + 0.5) * 0.8 / PER)
                val c = path[idx]
                // An 'a' draws a stroke from the left going right and down; any other character
                // draws the mirror stroke from the right.
                val stub = c == 'a'
                val sx = if (stub) x - sz else x + sz
                d[0].append('M').append(f1(sx)).append(' ').append(f1(y - sz))
                    .append('l')
                    .append(f1(if (stub) sz * 2 else -sz * 2))
                    .append(' ')
                    .append(f1(sz * 2))
            }
        }
        return out(d)
    }

    /** Pie-slice path; empty below frac 0, a full circle from frac 1. */
    fun pie(o: Params): String {
        val cx = o.W / 2
        val cy = o.H / 2
        val rr = if (o.r == 0.0 || o.r.isNaN()) min(o.W, o.H) * 0.46 else o.r
        val f = o.frac
        val top = "${f1(cx)} ${f1(cy - rr)}"
        val arc = "A${f1(rr)} ${f1(rr)} 0 "
        return when {
            // Written as !(f > 0) so that a NaN fraction also draws nothing.
            !(f > 0) -> ""
            // A full circle is drawn as two half-arcs, because an SVG arc whose start and end
            // coincide draws nothing.
            f >= 1 -> "M$top${arc}1 1 ${f1(cx)} ${f1(cy + rr)}" +
                "${arc}1 1 $top" +
                "L${f1(cx)} ${f1(cy)}"
            else -> {
                // The angle runs clockwise from the top; f=0.25 gives a=1.5708. The large-arc flag
                // turns on above half.
                val a = f * TAU
                "M${f1(cx)} ${f1(cy)}L$top${arc}${if (f > 0.5) 1 else 0} 1 " +
                    "${f1(cx + rr * Js.sin(a))} ${f1(cy - rr * Js.cos(a))}Z"
            }
        }
    }
}
