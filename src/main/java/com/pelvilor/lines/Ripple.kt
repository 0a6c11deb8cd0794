package com.pelvilor.lines

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

// A ripple along a line, driven by a song's levels and faded out when quiet.
class Ripple(val size: Double = 1.0) {
    private val w = DoubleArray(3) // smoothed b and m levels, and a running phase

    // Whether anything is left to draw.
    var on: Boolean = false
        private set

    // One frame: eases the levels toward the song's, advances the phase.
    fun step(n: Print.Song?, dt: Double) {
        // A quiet ripple starts again from zero, not from old levels.
        if (!on) { w[0] = 0.0; w[1] = 0.0; w[2] = 0.0 }
        // At most 1, so a long frame lands on the target without overshooting: dt = 0.1 gives k =
        // 0.6.
        val k = min(1.0, 6 * dt)
        w[0] += ((n?.b ?: 0.0) - w[0]) * k
        w[1] += ((n?.m ?: 0.0) - w[1]) * k
        // The phase runs at 1.6 rad/s at rest and 4.0 at m = 1.
        w[2] += (1.6 + 2.4 * w[1]) * dt
        // While a song is given, the ripple stays on even when silent.
        on = w[0] + w[1] > 0.004 || n != null
    }

    /** The surface lift at progress u ∈ [0,1]; a quiet ripple is exactly zero. */
    fun lift(u: Double): Double {
        if (!on) return 0.0
        // sin(πu) vanishes at both ends; the two waves ride on it.
        val waves = 7 * w[0] * sin(7.5 * u - w[2]) + 3.5 * w[1] * sin(19 * u + 1.7 * w[2])
        return -sin(PI * u) * size * waves
    }
}
