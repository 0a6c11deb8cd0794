package com.pelvilor.lines

import kotlin.math.min

/**
 * Turns pointer, scroll and tilt input into the eased push that
 * [Tree.layout] consumes.
 */
class Hand(val tree: Tree, val still: Boolean, t0: Double) {
    var tTree: Double = t0
    private var pos = 0.0; private var vel = 0.0; private var acc = 0.0; private var jerk = 0.0
    private var lastPos = 0.0; private var lastVel = 0.0; private var lastAcc = 0.0
    private var lastMs = 0.0
    val push = DoubleArray(4)

    var tilt = 0.0; var px = 0.5; var scroll = 0.0
    /** The song of the last frame; null when none plays. */
    var song: Print.Song? = null

    /** In still mode, frame() reports a redraw only while this is set. */
    var dirty = true

    companion object {
        const val TILT = 1.2

        /** Tip opacity: 0.7 when still, otherwise pulsing with the wall clock. */
        fun tipOpacity(still: Boolean, wallMs: Double): String =
            if (still) "0.7"
            else Js.fixed(Js.sin(wallMs / 600) * 0.35 + 0.45, 2)
    }

    /** Advances one frame; `false` = skip this frame. */
    fun frame(ms: Double, s: Print.Song? = null): Boolean {
        // Input closer than 33 ms to the last frame is skipped. lastMs stays, so the gap
        // accumulates.
        if (ms - lastMs < 33) return false
        var dt = (ms - lastMs) / 1000
        if (dt == 0.0 || dt.isNaN()) dt = 0.033
        // dt is capped at 0.1 s so a long pause can't cause a jump.
        dt = min(0.1, dt)
        lastMs = ms

        // Still mode does no motion and reports one frame for each time dirty is set.
        if (still) {
            if (!dirty) return false
            dirty = false
            return true
        }

        song = s
        val g = s?.g ?: 0.0
        // Song g damps free motion. At g = 1, tree time moves only by the song term and push eases
        // toward 0.
        val free = 1 - g
        tTree += (free + (s?.let { (it.b + it.m * .5) * Print.LEAD } ?: 0.0)) * dt

        // target px ∈ [0,1] → field coords
        val target = (px - 0.5) * 1.2 + scroll / 700 + tilt * TILT
        // Velocity, acceleration and jerk are finite differences, each smoothed with a smaller
        // factor than the one before.
        pos = target
        val rawVel = (pos - lastPos) / dt; lastPos = pos
        vel += (rawVel - vel) * 0.25
        val rawAcc = (vel - lastVel) / dt; lastVel = vel
        acc += (rawAcc - acc) * 0.2
        val rawJerk = (acc - lastAcc) / dt; lastAcc = acc
        jerk += (rawJerk - jerk) * 0.15

        val target1 = doubleArrayOf(
            0.0,
            Field.clamp(vel * 0.05, -0.22, 0.22),
            Field.clamp(acc * 0.006, -0.2, 0.2),
            Field.clamp(jerk * 0.0006, -0.18, 0.18),
        )
        // Each frame closes 30% of the gap to the target.
        for (i in push.indices) push[i] += (target1[i] * free - push[i]) * 0.30
        return true
    }

    /**
     * Lays out [paths] with the hand's tree time, song-driven sway and push;
     * the geometry itself is [Tree.layout].
     */
    fun layout(paths: List<String>, tags: String, at: String?): Tree.Layout {
        // Still mode lays out at time 0, so the tree never moves.
        val tt = if (still) 0.0 else tTree
        // With no beat the sway is 0.035. At b = 0.5 it is 0.105.
        val sway = (1 + (song?.b ?: 0.0) * Print.TREE_K) * 0.035
        return tree.layout(paths, tags, tt, sway, 120.0, 236.0, tree.fit(paths, 172.0), 2, push, at)
    }
}
