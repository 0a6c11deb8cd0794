package com.pelvilor.lines

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// A set of 'a'/'b' paths grown as a tree and drawn as SVG path strings.
// Every path is a branch; each step is tagged f, h, r or n and the tag
// bends, lengthens and decorates that branch.
//
// The wind is `amp` times a sway of `t`: `t` is the caller's phase and the
// harmonics have FIXED PERIODS, so the sway is a pure function of `t`,
// never of clock time.
class Tree(val road: Road) {
    val DEPTH = road.DEPTH
    val WRITTEN = road.WRITTEN

    // Accepts only non-empty paths of 'a' and 'b' no deeper than DEPTH.
    fun clean(p: String?): Boolean =
        p != null && p.length in 1..DEPTH && p.all { it == 'a' || it == 'b' }

    // Every prefix of every clean path, plus the root "".
    fun seen(paths: List<String>?): LinkedHashSet<String> {
        // The root "" is always present, even for a null or empty list. Duplicates collapse and
        // the first-seen order is kept.
        val out = LinkedHashSet<String>(); out.add("")
        paths?.forEach { w ->
            if (!clean(w)) return@forEach
            for (i in 1..w.length) out.add(w.substring(0, i))
        }
        return out
    }

    // The tag of a path: read from `tags` up to WRITTEN, else asked of the
    // road ('n' when it has none). index = 2^depth + the path's bits.
    fun mark(path: String, tags: String): Char =
        if (path.length <= WRITTEN) tagOf(tags, index(path))
        else road.mark(path) ?: 'n'

    // Counts of each tag along a path, root to tip; `last` is the last
    // 'f' or 'r' seen.
    data class Tally(val h: Int, val f: Int, val r: Int, val n: Int, val last: Char)
    fun tally(path: String, tags: String): Tally {
        var h = 0; var f = 0; var r = 0; var n = 0; var last: Char = 'n'
        for (i in 1..path.length) {
            when (mark(path.substring(0, i), tags)) {
                'h' -> h++
                'f' -> { f++; last = 'f' }
                'r' -> { r++; last = 'r' }
                else -> n++
            }
        }
        return Tally(h, f, r, n, last)
    }

    data class Frame(val lines: Int, val broken: Int, val floods: Int, val reaches: Int,
        val last: Char?, val mud: Int, val whole: Boolean)

    // Walks a path root to tip: h adds a line (up to 4) and clears the
    // broken ones, f drops a line and adds mud (up to 4), r breaks one of
    // the lines still standing. Whole means four lines, none broken.
    fun frame(path: String, tags: String): Frame {
        var lines = 0; var broken = 0; var floods = 0; var reaches = 0
        var mud = 0; var last: Char? = null
        for (i in 1..path.length) {
            when (mark(path.substring(0, i), tags)) {
                'f' -> { floods++; last = 'f'; mud = min(4, mud + 1); if (lines > 0) { lines--; broken = min(broken, lines) } }
                'h' -> { lines = min(4, lines + 1); mud = max(0, mud - 1); broken = 0 }
                'r' -> { reaches++; last = 'r'; if (lines - broken > 0) broken++ }
                else -> {}
            }
        }
        return Frame(lines, broken, floods, reaches, last, mud, whole = lines == 4 && broken == 0)
    }

    // One plain reading of a walk; on a tie the last f or r decides.
    fun reading(path: String, tags: String): String {
        val f = frame(path, tags)
        val marks = f.floods + f.reaches
        if (f.whole) return if (marks != 0) "mostly" else "kept"
        if (marks == 0) return "short"
        // The right-hand test only matters when floods equal reaches. last is set here, because
        // marks > 0 means some f or r was seen.
        return if (f.floods > f.reaches || (f.reaches <= f.floods && f.last == 'f')) "flood" else "reach"
    }

    // Deterministic 0..1 per path and salt.
    private fun hash(path: String, salt: String = ""): Double =
        Road.h("$path$salt") / 4294967296.0

    // The length of the deepest clean path.
    fun deepest(paths: List<String>?): Int {
        var d = 0
        paths?.forEach { if (clean(it)) d = max(d, it.length) }
        return d
    }

    // The scale at which the trunk's series, extended through
    // deepest+1.3 levels, fills `height`.
    fun fit(paths: List<String>?, height: Double): Double {
        val deep = deepest(paths)
        val r = ratio(deep)
        // The series 1 + r + r² + … summed over deep+1.3 terms equals (1 − r^(deep+1.3)) / (1 −
        // r), so the trunk length is height divided by that sum.
        return height * (1 - r) / (1 - Js.pow(r, deep + 1.3))
    }

    // The summed length of every seen branch (f shorter, r longer),
    // normalized by the same series as fit.
    fun run(paths: List<String>?, tags: String?): Double {
        val seen = seen(paths)
        val deep = deepest(paths)
        val r = ratio(deep)
        // Starts at 1.0 for the trunk itself. The root "" is skipped below so the trunk is not
        // counted twice.
        var total = 1.0
        seen.forEach { w -> if (w.isEmpty()) return@forEach
            val c = mark(w, tags ?: "")
            total += Js.pow(r, w.length.toDouble()) * (if (c == 'f') SAG else if (c == 'r') LONG else 1.0)
        }
        // Same divisor as fit, so run is measured in trunk lengths at that scale.
        return total * (1 - r) / (1 - Js.pow(r, deep + 1.3))
    }

    // run in units of REAL_PER.
    fun real(paths: List<String>?, tags: String?): Double = run(paths, tags) / REAL_PER

    class Layout(
        val wood: Array<StringBuilder>, // four depth bands, trunk first
        val leaf: StringBuilder,
        val blot: StringBuilder,
        var tip: DoubleArray?,          // where the branch named by `at` ends
        var edges: Int
    )

    private fun fixed(n: Double) = Js.num(n, 2)
    /**
     * Empty push means no push. Depths beyond the array reuse its last entry, and NaN counts as 0.
     */
    private fun pushAt(push: DoubleArray, d: Int): Double =
        if (push.isEmpty()) 0.0 else { val v = push[min(d, push.size - 1)]; if (v.isNaN()) 0.0 else v }
    // Weaker branches (lower c) sway more.
    private fun turnOf(amp: Double, t: Double, push: DoubleArray, d: Int, c: Double): Double =
        amp * (1 + (1 - c) * 1.5) * sway(t, min(d, 9)) + pushAt(push, d)

    private fun leafAt(L: Layout, x: Double, y: Double, ang: Double, len: Double, lean: Int) {
        val off = ang + lean * 1.05; val s = len * 0.32
        L.leaf.append('M').append(fixed(x)).append(' ').append(fixed(y))
            .append('l').append(fixed(Js.sin(off) * s)).append(' ').append(fixed(-Js.cos(off) * s))
    }

    // A circle of radius `r` at (cx,cy), drawn as two half arcs.
    private fun blotAt(L: Layout, cx: Double, cy: Double, r: Double) {
        L.blot.append('M').append(fixed(cx - r)).append(' ').append(fixed(cy))
            .append('a').append(fixed(r)).append(' ').append(fixed(r))
            .append(" 0 1 0 ").append(fixed(2 * r)).append(" 0a")
            .append(fixed(r)).append(' ').append(fixed(r)).append(" 0 1 0 ").append(fixed(-2 * r)).append(" 0")
    }

    // A short side twig where a child path is not in the set.
    private fun bud(s0: Double, r: Double, a: Double, L: Layout, deep: Int,
                    d: Int, ipx: Double, ipy: Double, inAng: Double, side: Int) {
        // A bud is 30% of the length a real child at d + 1 would have, and it uses that child's
        // band.
        val l = s0 * Js.pow(r, (d + 1).toDouble()) * 0.30; val ang = inAng + if (side == 0) -a else a
        L.wood[band(d + 1, deep)].append('M').append(fixed(ipx)).append(' ').append(fixed(ipy))
            .append('l').append(fixed(Js.sin(ang) * l)).append(' ').append(fixed(-Js.cos(ang) * l))
    }

    // A hash-driven crown of `levels` more levels below a branch at full
    // DEPTH. Weak branches (c < 0.5) drop some twigs and splay wider;
    // strong ones (c >= 0.75) carry leaves.
    private fun crownOf(tree: Tree, length0: Double, r: Double, angle0: Double, L: Layout,
        amp: Double, t: Double, push: DoubleArray, path: String, d: Int, ipx: Double, ipy: Double,
        inAng: Double, c: Double, levels: Int) {
        if (levels <= 0) return
        for (side in 0..1) {
            val m = path + (if (side != 0) 'b' else 'a')
            // Weak crowns drop about 45% of their twigs, chosen by hash so that the same twigs go
            // every frame.
            if (c < 0.5 && tree.hash(m) < 0.45) continue
            val dd = d + 1
            val l = length0 * Js.pow(r, dd.toDouble()) * (0.85 + tree.hash(m, "l") * 0.30)
            val sgn = if (side != 0) 1 else -1
            val rest = sgn * angle0 * (0.85 + tree.hash(m, "a") * 0.40)
            val ang = inAng + rest + turnOf(amp, t, push, dd, c) +
                if (c < 0.5) sgn * 0.5 else 0.0
            val ex = ipx + Js.sin(ang) * l; val ey = ipy - Js.cos(ang) * l
            // Crown twigs always go in the finest band.
            L.wood[3].append('M').append(fixed(ipx)).append(' ').append(fixed(ipy))
                .append('L').append(fixed(ex)).append(' ').append(fixed(ey))
            if (c >= 0.75) leafAt(L, ex, ey, ang, l * 1.6, sgn)
            crownOf(tree, length0, r, angle0, L, amp, t, push, m, dd, ex, ey, ang, c, levels - 1)
        }
    }

    fun layout(
        paths: List<String>?, tags: String?, t: Double = 0.0, amp: Double = 0.0,
        x: Double, y: Double, len: Double,
        crown: Int = 0,
        push: DoubleArray = doubleArrayOf(),
        at: String? = null
    ): Layout {
        val seen = seen(paths)
        val g = tags ?: ""
        val span = deepest(paths)
        val r = ratio(span); val a = angle(span)
        // Deep trees pull each branch partly back from its parent's lean
        // so they don't splay too wide.
        val canopy = if (span <= 8) 0.0 else 0.16
        val L = Layout(Array(4) { StringBuilder() }, StringBuilder(), StringBuilder(), null, 0)
        // The trunk takes 60% of the depth-0 sway.
        val tr = 0.6 * amp * sway(t, 0) + pushAt(push, 0)
        val tx = x + len * Js.sin(tr); val ty = y - len * Js.cos(tr)
        L.wood[0].append('M').append(fixed(x)).append(' ').append(fixed(y))
            .append('L').append(fixed(tx)).append(' ').append(fixed(ty))
        // at == "" names the trunk. A null at never matches any path, so tip stays null.
        if (at == "") L.tip = doubleArrayOf(tx, ty)
        fun grow(path: String, d: Int, ipx: Double, ipy: Double, inAng: Double, c: Double) {
            for (side in 0..1) {
                val m = path + (if (side != 0) 'b' else 'a')
                if (!seen.contains(m)) { bud(len, r, a, L, span, d, ipx, ipy, inAng, side); continue }
                L.edges++
                val v = mark(m, g)
                val lean = if (side != 0) 1 else -1
                val dd = d + 1
                // h strengthens a branch by 0.3 (capped at 1), n keeps its strength, and f or r
                // halve it. From 1.0, one f gives 0.5, which is neither leafy nor blotted. Two f
                // give 0.25, which is blotted. An h after one f gives 0.8, which is leafy again.
                val c2 = if (v == 'h') min(1.0, c + 0.30) else if (v == 'n') c else c * 0.5
                var l = len * Js.pow(r, dd.toDouble())
                val rest = lean * a * (1 + (1 - c2) * 0.2)
                // inAng is the parent's absolute angle, so canopy pulls the branch back toward
                // vertical rather than toward its parent.
                val turn = rest + turnOf(amp, t, push, dd, c2) - canopy * inAng
                var ang = inAng + turn
                val ex: Double; val ey: Double
                val band = band(dd, span)
                // The kind of the branch sets its detail: f bends further
                // out, sags in a curve and drips; r turns half as far,
                // runs longer and ends in a hook; the rest are straight.
                when (v) {
                    'f' -> {
                        // At the full angle A this adds exactly 0.42 rad. Narrower trees bend
                        // proportionally less.
                        ang += lean * 0.42 * a / A
                        l *= SAG
                        ex = ipx + Js.sin(ang) * l; ey = ipy - Js.cos(ang) * l
                        // SVG y grows downward, so adding 0.24·l lowers the control point and the
                        // curve sags.
                        val mx = (ipx + ex) / 2.0; val my = (ipy + ey) / 2.0 + 0.24 * l
                        L.wood[band].append('M').append(fixed(ipx)).append(' ').append(fixed(ipy))
                            .append('Q').append(fixed(mx)).append(' ').append(fixed(my)).append(' ')
                            .append(fixed(ex)).append(' ').append(fixed(ey))
                        // A relative 'v' with a positive length draws the drip straight down,
                        // between 0.2·l and 0.45·l long.
                        L.wood[3].append('M').append(fixed(ex)).append(' ').append(fixed(ey))
                            .append('v').append(fixed((hash(m, "d") * 0.25 + 0.2) * l))
                    }
                    'r' -> {
                        // Replaces the bend instead of adding to it, so the wind and canopy terms
                        // are halved too.
                        ang = inAng + turn * 0.5
                        l *= LONG
                        ex = ipx + Js.sin(ang) * l; ey = ipy - Js.cos(ang) * l
                        val fx = ipx + Js.sin(ang) * l * 0.72; val fy = ipy - Js.cos(ang) * l * 0.72
                        val fa = lean * 0.7 + ang
                        val fl = 0.2 * l
                        L.wood[band].append('M').append(fixed(ipx)).append(' ').append(fixed(ipy))
                            .append('L').append(fixed(fx)).append(' ').append(fixed(fy))
                        L.wood[band].append('M').append(fixed(ex - Js.sin(fa) * fl)).append(' ')
                            .append(fixed(ey + Js.cos(fa) * fl)).append('L').append(fixed(ex)).append(' ')
                            .append(fixed(ey))
                    }
                    else -> {
                        ex = ipx + Js.sin(ang) * l; ey = ipy - Js.cos(ang) * l
                        L.wood[band].append('M').append(fixed(ipx)).append(' ').append(fixed(ipy))
                            .append('L').append(fixed(ex)).append(' ').append(fixed(ey))
                    }
                }
                if (c2 >= 0.75) {
                    leafAt(L, ex, ey, ang, l, lean)
                    // An h branch sprouts a second leaf mid-span.
                    if (v == 'h') leafAt(L, ipx + (ex - ipx) * 0.55, ipy + (ey - ipy) * 0.55, ang, l, -lean)
                }
                // Weak branches get an ink blot somewhere along their span.
                if (c2 < 0.5) {
                    val k = 0.35 + hash(m) * 0.40
                    val by = ipy + (ey - ipy) * k + if (v == 'f') l * 0.1 else 0.0
                    blotAt(L, ipx + (ex - ipx) * k, by, l * 0.06 + 0.012 * len)
                }
                // Remember where the branch named by `at` ends.
                if (m == at) L.tip = doubleArrayOf(ex, ey)
                // Paths stop at DEPTH. Past it, crownOf draws hash-made twigs instead, and crown =
                // 0 draws none.
                if (dd < DEPTH) grow(m, dd, ex, ey, ang, c2)
                else crownOf(this, len, r, a, L, amp, t, push, m, dd, ex, ey, ang, c2, crown)
            }
        }
        grow("", 0, tx, ty, tr, 1.0)
        return L
    }

    companion object {
        const val A = 0.47
        const val LONG = 1.32
        const val PH = 1.3
        const val R = 0.76
        const val REAL_FROM_BRANCH = 10800.0
        const val REAL_FROM_M = 30.0
        const val REAL_M = 15.0
        const val REAL_PER = 360.0
        const val SAG = 0.94
        const val W1 = 0.8
        const val W2 = 1.9

        // The wind: two harmonics with fixed coefficients and periods in
        // `t`; deeper levels weigh the faster one more.
        fun sway(t: Double, d: Int): Double {
            val w1 = Js.pow(W1, d.toDouble()); val w2 = Js.pow(W2, d.toDouble())
            val o = PI * d / 2.0
            // Dividing by w1 + 0.5·w2 keeps the result within −1..1 at every depth. At d = 0 the
            // slow term has weight 1 and the fast one 0.5. Each level shifts both phases by π/2.
            return (w1 * Js.sin(W1 * t + o) + 0.5 * w2 * Js.sin(W2 * t + PH + o)) / (w1 + 0.5 * w2)
        }

        // The length ratio between successive levels.
        fun ratio(deep: Int): Double = max(R, 1 - 2.2 / (deep + 2))
        /**
         * For deep ≤ 7 the square root is ≥ 1, so the angle stays at A. At deep = 31 it halves to
         * 0.235.
         */
        fun angle(deep: Int): Double = min(A, sqrt(8.0 / (deep + 1)) * A)

        // The stroke band of a depth: deep trees split evenly by depth.
        fun band(depth: Int, deep: Int): Int =
            if (deep > 8) min(3, floor(depth * 4.0 / (deep + 1)).toInt())
            else if (depth <= 1) 0 else if (depth <= 3) 1 else if (depth <= 6) 2 else 3

        /**
         * Builds a heap-style index: a leading 1 bit, then one bit per step, with 'b' as 1. For
         * example, "ba" gives 1 → 3 → 6, and the root "" gives 1.
         */
        fun index(path: String): Long {
            var i = 1L
            for (c in path) i = i * 2 + if (c == 'b') 1 else 0
            return i
        }

        fun tagOf(tags: String, i: Long): Char {
            // Shifting by 2 makes tags[0] belong to "a", tags[1] to "b" and tags[2] to "aa". For
            // example, "ba" (index 6) reads tags[4]. The root (index 1) and any index past the end
            // read as ' ', so they come back as 'n'.
            val j = i - 2
            val c = if (j in 0 until tags.length) tags[j.toInt()] else ' '
            return if (c == 'f' || c == 'h' || c == 'r') c else 'n'
        }
    }
}
