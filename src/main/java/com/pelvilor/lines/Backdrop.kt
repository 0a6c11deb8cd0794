package com.pelvilor.lines

import kotlin.math.floor
import kotlin.math.min

/**
 * How many of each background pattern to draw at a given depth. Each count grows with the
 * depth or with the day's tally and stops at its cap.
 */
object Backdrop {

    /** The most of each pattern. */
    val CAP: Map<String, Int> = linkedMapOf("arcs" to 26, "lattice" to 42, "bars" to 30, "flares" to 24, "motes" to 40, "burst" to 36, "fall" to 7)

    /**
     * share clamps depth/top to 1, so arcs stop at their cap. With top 40 and depth 10, share is
     * 0.25 and arcs = round(3 + 23 × 0.25) = 9.
     */
    fun plan(depth: Int, tally: Tree.Tally?, top: Int, motesFrom: Int): Plan {
        val share = min(1.0, depth.toDouble() / top)
        val half = floor(top.toDouble() / 2)
        // With top 40, last is 30, so depth 33 gives floor(3 / 2) + 1 = 2 falls.
        val last = floor(top * 3 / 4.0)
        // A null tally counts as all zero, which leaves lattice, bars and flares at 0.
        val h = tally?.h ?: 0; val f = tally?.f ?: 0; val r = tally?.r ?: 0
        fun rnd(d: Double) = Js.round(d).toInt()
        return Plan(
            arcs = rnd(3 + (CAP.getValue("arcs") - 3) * share),
            pie = share,
            lattice = if (h != 0) minOf(CAP.getValue("lattice"), rnd(h * 1.6) + 2) else 0,
            bars = if (f != 0) minOf(CAP.getValue("bars"), f * 2 + 3) else 0,
            flares = if (r != 0) minOf(CAP.getValue("flares"), r * 2 + 3) else 0,
            // Motes start at motesFrom and reach their cap at top.
            motes = if (depth < motesFrom) 0
                else minOf(CAP.getValue("motes"), rnd(4 + (CAP.getValue("motes") - 4).toDouble() * (depth - motesFrom) / (top - motesFrom))),
            // The burst starts halfway to top and reaches its cap at top.
            burst = if (depth < half) 0
                else minOf(CAP.getValue("burst"), rnd(9 + (CAP.getValue("burst") - 9).toDouble() * (depth - half) / (top - half))),
            // Only the last quarter carries the fall, one more every two steps.
            fall = if (depth < last) 0 else minOf(CAP.getValue("fall"), floor((depth - last) / 2.0).toInt() + 1),
        )
    }

    /**
     * CAP is a linked map, so NAMES keeps its order. pie has no entry here.
     */
    val NAMES: List<String> = CAP.keys.toList()

    data class Plan(
        val arcs: Int, val pie: Double, val lattice: Int, val bars: Int,
        val flares: Int, val motes: Int, val burst: Int, val fall: Int,
    ) { fun of(name: String): Int = when (name) {
        "arcs" -> arcs; "lattice" -> lattice; "bars" -> bars
        "flares" -> flares; "motes" -> motes; "burst" -> burst; "fall" -> fall
        else -> error("no pattern called $name")
    } }

    /**
     * pie is a share, not a count, so it never enters the total.
     */
    fun total(P: Plan): Int = NAMES.sumOf { P.of(it) }
}
