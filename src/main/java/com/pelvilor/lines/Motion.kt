/*
 * Holds the icon animation classes and their keyframes as read-only tables and uses them two ways:
 * css() writes both tables out as one stylesheet string, and pose() samples them at a moment in
 * time. pose() finds an Anim by class and turns elapsed time into a fraction of the cycle, flipped
 * for the direction. It then asks value() for each property. value() gathers that property's
 * stops, pads missing ends from NONE, picks the surrounding pair, eases the local fraction through
 * ease() and bezier(), and interpolates the parsed numbers.
 */
package com.pelvilor.lines

import kotlin.math.abs
import kotlin.math.floor

/**
 * The keyframe animations of the line icons, as data: the stylesheet is
 * assembled from these tables, and the pose of an animated path at a
 * given time is computed from them. `from` means 0%; `alternate` and
 * `alternate-reverse` flip the fraction instead of the keyframe list.
 */
object Motion {

    /** One animation class: which keyframes it runs, how long, how it eases. */
    class Anim(
        val cls: String,
        val origin: String?,
        val dash: String?,
        val name: String,
        val dur: Double,
        val timing: String,
        val dir: String,
    )

    /**
     * Each name must be a key of KEYS, because pose() uses getValue on it, and each timing must be
     * one that ease() accepts, because ease() throws otherwise. An origin is two space-separated
     * percentages, and a dash is space-separated numbers, both read back by pose().
     */
    val ANIMS: List<Anim> = listOf(
        Anim("", "0% 0%", null, "", 1.1, "ease-in-out", "alternate"),
        Anim("", "100% 0%", null, "", 1.1, "ease-in-out", "alternate-reverse"),
        Anim("sway", "50% 100%", null, "li-sway", 3.4, "ease-in-out", "alternate"),
        Anim("flick", "50% 100%", null, "li-flick", 0.9, "ease-in-out", "alternate"),
        Anim("flow", null, "3.2 2.6", "li-flow", 1.6, "linear", ""),
        Anim("fall", null, "2.4 2.8", "li-flow", 0.9, "linear", "reverse"),
        Anim("rise", null, null, "li-rise", 2.6, "ease-in", ""),
        Anim("blink", "50% 50%", null, "li-blink", 3.8, "ease-in-out", ""),
        Anim("spin", "50% 50%", null, "li-spin", 2.8, "linear", ""),
        Anim("pulse", "50% 50%", null, "li-pulse", 2.2, "ease-in-out", "alternate"),
        Anim("drift", null, null, "li-drift", 3.0, "ease-in-out", "alternate"),
        Anim("", null, null, "", 2.4, "ease-in-out", "alternate"),
    )

    /** One keyframe: its selector, the stops it names (in percent) and its properties. */
    class Frame(val sel: String, val props: List<Pair<String, String>>) {
        /**
         * Each comma-separated part becomes a stop, with "from" as 0 and "40%" as 40. Parts are
         * not trimmed, so a space after a comma makes toInt throw.
         */
        val at: List<Int> = sel.split(',').map {
            when (it) {
                "from" -> 0; "" -> 100; else -> it.removeSuffix("%").toInt()
            }
        }
    }

    /** The value a property takes at an end that no keyframe covers. */
    private val NONE = mapOf(
        "transform" to null,
        "opacity" to "1",
        "stroke-dashoffset" to "0",
    )

    val KEYS: Map<String, List<Frame>> = linkedMapOf(
        "" to listOf(
            Frame("from", listOf("transform" to "rotate(-24deg)")),
            Frame("", listOf("transform" to "rotate(24deg)")),
        ),
        "li-sway" to listOf(
            Frame("from", listOf("transform" to "rotate(-5deg)")),
            Frame("", listOf("transform" to "rotate(5deg)")),
        ),
        "li-flick" to listOf(
            Frame("0%", listOf("transform" to "scale(1,1)", "opacity" to "1")),
            Frame("40%", listOf("transform" to "scale(0.92,1.1)", "opacity" to "0.75")),
            Frame("100%", listOf("transform" to "scale(1.06,0.9)", "opacity" to "1")),
        ),
        "li-flow" to listOf(Frame("", listOf("stroke-dashoffset" to "-5.8"))),
        "li-rise" to listOf(
            Frame("0%", listOf("transform" to "translateY(1.5px)", "opacity" to "0")),
            Frame("30%", listOf("opacity" to "1")),
            Frame("100%", listOf("transform" to "translateY(-2.5px)", "opacity" to "0")),
        ),
        "li-blink" to listOf(
            Frame("", listOf("transform" to "scaleY(1)", "opacity" to "1")),
            Frame("92%", listOf("transform" to "scaleY(0.1)", "opacity" to "0.4")),
        ),
        "li-spin" to listOf(Frame("", listOf("transform" to "rotate(360deg)"))),
        "li-pulse" to listOf(
            Frame("from", listOf("transform" to "scale(0.9)")),
            Frame("", listOf("transform" to "scale(1.08)")),
        ),
        "li-drift" to listOf(
            Frame("from", listOf("transform" to "translateX(-1.4px)")),
            Frame("", listOf("transform" to "translateX(1.4px)")),
        ),
        "" to listOf(
            Frame("from", listOf("transform" to "translateY(0.7px)")),
            Frame("", listOf("transform" to "translateY(-0.7px)")),
        ),
    )

    /** The stylesheet, assembled from the tables above. */
    fun css(): String {
        // fill-box makes transform-origin percentages refer to each path's own box, matching
        // Pose.ox and Pose.oy. The --d variable gives a per-path delay that defaults to 0s.
        val b = StringBuilder(
            ".li path{transform-box:fill-box;animation-delay:var(--d,0s)}",
        )
        for (a in ANIMS) {
            b.append("").append(a.cls).append('{')
            a.origin?.let { b.append("transform-origin:").append(it).append(';') }
            a.dash?.let { b.append("stroke-dasharray:").append(it).append(';') }
            // The shorthand is written as name, duration, timing and then infinite iterations. The
            // direction is added only when it is non-empty, so entries such as flow keep the
            // default direction.
            b.append("animation:").append(a.name).append(' ').append(Js.str(a.dur))
                .append("").append(a.timing).append(" infinite")
            if (a.dir.isNotEmpty()) b.append(' ').append(a.dir)
            b.append('}')
        }
        for ((name, frames) in KEYS) {
            b.append("@keyframes ").append(name).append('{')
            for (f in frames) {
                b.append(f.sel).append('{')
                f.props.joinTo(b, separator = ";") { "${it.first}:${it.second}" }
                b.append('}')
            }
            b.append('}')
        }
        // Reduced-motion users get no CSS animation at all, but pose() does not check this
        // setting.
        b.append("@media (prefers-reduced-motion:reduce){.li path{animation:none!important}}")
        return b.toString()
    }

    /**
     * Built once from ANIMS; with associateBy, a later entry with the same cls replaces an earlier
     * one.
     */
    private val BY: Map<String, Anim> = ANIMS.associateBy { it.cls }

    fun anim(cls: String): Anim? = BY[cls]

    // Cubic-bezier timing: solves x(t) = p by Newton's method, falling back
    // to bisection, and returns y(t).
    fun bezier(x1: Double, y1: Double, x2: Double, y2: Double, p: Double): Double {
        // Horner forms of a cubic Bezier whose end points are (0,0) and (1,1); dx is the
        // derivative of bx with respect to t.
        fun bx(t: Double) = ((1 - 3 * x2 + 3 * x1) * t + (3 * x2 - 6 * x1)) * t * t + 3 * x1 * t
        fun by(t: Double) = ((1 - 3 * y2 + 3 * y1) * t + (3 * y2 - 6 * y1)) * t * t + 3 * y1 * t
        fun dx(t: Double) = (3 * (1 - 3 * x2 + 3 * x1) * t + 2 * (3 * x2 - 6 * x1)) * t + 3 * x1
        // Progress outside (0,1) is clamped to the end values without any root search.
        if (p <= 0) return 0.0
        if (p >= 1) return 1.0
        var t = p
        // Newton's method starts at t = p. For ease-in-out at p = 0.5, bx(0.5) is already 0.5, so
        // it returns by(0.5) = 0.5 at once. It gives up when the slope falls below 1e-6, which
        // would make the step blow up.
        for (i in 0 until 8) {
            val e = bx(t) - p
            if (abs(e) < 1e-7) return by(t)
            val d = dx(t)
            if (abs(d) < 1e-6) break
            t -= e / d
        }
        // Bisection keeps bx(lo) below p, relying on bx rising with t when x1 and x2 lie in [0,1].
        // It tests p first, then midpoints, until the bracket is under 1e-7 wide.
        var lo = 0.0
        var hi = 1.0
        t = p
        while (hi - lo > 1e-7) {
            if (bx(t) < p) lo = t else hi = t
            t = (lo + hi) / 2
        }
        return by(t)
    }

    /**
     * These are the CSS control points for ease-in-out and ease-in.
     */
    fun ease(timing: String, p: Double): Double = when (timing) {
        "ease-in-out" -> bezier(0.42, 0.0, 0.58, 1.0, p)
        "ease-in" -> bezier(0.42, 0.0, 1.0, 1.0, p)
        "linear" -> p
        else -> throw IllegalStateException("a timing the table doesn't hold: $timing")
    }

    /** A transform value, parsed into a function and its arguments. */
    private class Val(val fn: String, val a: Double, val b: Double)

    /**
     * A bare number such as "0.75" has no function name and is kept as a. Inside parentheses,
     * trailing unit letters are trimmed, so "24deg" gives 24 and "1.5px" gives 1.5. The value must
     * end with ')'. A one-argument scale copies its argument, so "scale(0.9)" gives a = b = 0.9.
     */
    private fun parse(v: String): Val {
        val open = v.indexOf('(')
        if (open < 0) return Val("", v.toDouble(), 0.0)
        val name = v.substring(0, open)
        val args = v.substring(open + 1, v.length - 1)
            .split(',')
            .map { it.trim().removeSuffix("").removeSuffix("").trimEnd(Char::isLetter).toDouble() }
        val a = args[0]
        val b = if (args.size > 1) args[1] else if (name == "scale") args[0] else 0.0
        return Val(name, a, b)
    }

    /** One property's value at fraction p, interpolated between the surrounding keyframes. */
    private fun value(frames: List<Frame>, prop: String, p: Double, timing: String): Val? {
        // A frame with several stops adds one pair for each stop that names the property.
        val pairs = ArrayList<Pair<Double, String?>>()
        for (f in frames) for (u in f.at) {
            val v = f.props.firstOrNull { it.first == prop } ?: continue
            pairs.add(u / 100.0 to v.second)
        }
        // Null means that no frame sets the property, so pose() keeps its reset default.
        if (pairs.isEmpty()) return null
        pairs.sortBy { it.first }
        // Open ends take the NONE value for the property; for transform that is null, treated
        // later as the identity.
        if (pairs.first().first > 0) pairs.add(0, 0.0 to NONE[prop])
        if (pairs.last().first < 1) pairs.add(1.0 to NONE[prop])

        var i = 0
        // Walks to the segment that holds p, with i capped so that i + 1 stays valid. For li-flick
        // at p = 0.5 the stops are 0, 0.4 and 1, so i = 1 and the local fraction is (0.5 - 0.4) /
        // 0.6 ≈ 0.167.
        while (i < pairs.size - 2 && p >= pairs[i + 1].first) i++
        val (u0, v0) = pairs[i]
        val (u1, v1) = pairs[i + 1]
        val span = u1 - u0
        // Easing is applied within each segment. When two stops share a fraction the span is zero,
        // so e is 1 and the later value wins.
        val e = ease(timing, if (span > 0) (p - u0) / span else 1.0)

        val a = v0?.let { parse(it) }
        val b = v1?.let { parse(it) }
        // At least one end of the segment must carry a value. A null end stands for the identity:
        // 1 for scale functions and 0 otherwise. Only one end's function name is used, so both
        // ends are assumed to share it.
        val fn = a?.fn ?: b!!.fn
        val zero = if (fn.startsWith("scale")) 1.0 else 0.0
        val at = a?.a ?: zero
        val ab = a?.b ?: zero
        val bt = b?.a ?: zero
        val bb = b?.b ?: zero
        return Val(fn, at + (bt - at) * e, ab + (bb - ab) * e)
    }

    /** Pose of one animated node at time t. */
    class Pose(
        var rot: Double = 0.0, // degrees
        var sx: Double = 1.0,
        var sy: Double = 1.0,
        var tx: Double = 0.0,
        var ty: Double = 0.0,
        var opacity: Double = 1.0,
        var dash: Double = 0.0, // stroke-dashoffset, px
        var ox: Double = 0.0, // transform-origin as 0..1 fractions of the path's box
        var oy: Double = 0.0,
        var dashes: DoubleArray? = null, // the class's stroke-dasharray on/off lengths
    )

    /**
     * floor splits progress into the iteration n and the fraction f in [0,1). For sway at t = 4.25
     * with no delay, p = 1.25, so n = 1 and f = 0.25. Because n is odd and the direction is
     * alternate, f flips to 0.75. Before the delay n is negative; Kotlin's % then gives -1 for odd
     * n, so the checks still hold.
     */
    fun pose(cls: String, t: Double, delay: Double, into: Pose = Pose()): Pose? {
        val a = BY[cls] ?: return null
        var p = (t - delay) / a.dur
        var iter = floor(p)
        var f = p - iter
        val n = iter.toLong()
        if (when (a.dir) {
                "alternate" -> n % 2 != 0L
                "alternate-reverse" -> n % 2 == 0L
                "reverse" -> true
                else -> false
            }
        ) f = 1 - f

        val frames = KEYS.getValue(a.name)
        /**
         * Resets a reused Pose so no values carry over from a previous class or time.
         */
        into.rot = 0.0; into.sx = 1.0; into.sy = 1.0; into.tx = 0.0; into.ty = 0.0
        into.opacity = 1.0; into.dash = 0.0
        /**
         * Only these five transform functions are handled; any other throws.
         */
        value(frames, "transform", f, a.timing)?.let { v ->
            when (v.fn) {
                "translateX" -> into.tx = v.a
                "translateY" -> into.ty = v.a
                "rotate" -> into.rot = v.a
                "scaleY" -> into.sy = v.a
                "scale" -> { into.sx = v.a; into.sy = v.b }
                else -> throw IllegalStateException("a transform the table doesn't hold: ${v.fn}")
            }
        }
        value(frames, "opacity", f, a.timing)?.let { into.opacity = it.a }
        value(frames, "stroke-dashoffset", f, a.timing)?.let { into.dash = it.a }

        /**
         * For example, "50% 100%" gives ox = 0.5 and oy = 1.0; with no origin, both stay 0.
         */
        into.ox = a.origin?.split(' ')?.map { it.removeSuffix("%").toDouble() / 100 }?.get(0) ?: 0.0
        into.oy = a.origin?.split(' ')?.map { it.removeSuffix("%").toDouble() / 100 }?.get(1) ?: 0.0
        /**
         * For example, "3.2 2.6" becomes [3.2, 2.6]; with no dash pattern, dashes is null.
         */
        into.dashes = a.dash?.split(' ')?.map { it.toDouble() }?.toDoubleArray()
        return into
    }
}
