package com.pelvilor.lines

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// Drives the dancing: reads the playing song's three-band loudness track
// and eases it into a Print.Song reading for the places that draw.
// `t` is a timestamp in milliseconds.

class Dance {

    /**
     * Needs version 1, a nonzero fps and at least one whole frame (5 bytes) to be `ok`. A trailing
     * partial frame is left out of `n`.
     */
    class Bands(val d: ByteArray) {                      // 1 byte version, 1 byte fps, then 3 bytes per frame
        val ok = d.size >= 5 && d[0].toInt() == 1 && d[1].toInt() != 0
        val fps = (d.getOrNull(1)?.toInt() ?: 0) and 0xff
        val n = (d.size - 2) / 3
        fun at(i: Int, k: Int) = (d[i * 3 + 2 + k].toInt() and 0xff).toDouble()
    }

    class Playing(
        val bands: Bands,
        var currentTime: Double = 0.0,                   // in seconds
        var paused: Boolean = false,
        var seeking: Boolean = false
    )

    var playing: Playing? = null
    var allowed: () -> Boolean = { true }                // whether dancing may start
    // Told each frame whether anything dances; once the depth is zero,
    // its answer to `false` is the reading returned.
    var room: ((Boolean) -> Print.Song?)? = null

    /**
     * Clearing the anchor makes the next reading take the new player's own time.
     */
    fun started(p: Playing) { this.playing = p; anchor = null }
    fun stopped() { anchor = null }

    // ease registers
    private var depth = 0.0
    private val hold = DoubleArray(3)
    private var anchor: DoubleArray? = null              // [media at anchor, frame t at anchor]
    private var anchorOf: Playing? = null
    private var at = 0.0                                 // last `t`
    private var out: Print.Song? = null                  // last reading

    private fun current(): Playing? {
        val p = playing ?: return null
        if (!p.bands.ok || p.paused) return null
        return p
    }

    // The song's position, carried forward from an anchor by `t`; it resyncs
    // to the player's own time when the player changes, seeks, or drifts
    // more than a third of a second from it.
    private fun mediaTime(p: Playing, t: Double): Double {
        val media = p.currentTime
        val a = anchor
        // A new player or a seek takes the player's time as a fresh anchor.
        if (a == null || anchorOf !== p || p.seeking) {
            anchor = doubleArrayOf(media, t); anchorOf = p
            return media
        }
        // Example: anchor [10.0, 5000] and t 5500 give 10.5 s.
        val play = a[0] + (t - a[1]) / 1000
        if (abs(play - media) > 0.33) {                  // more than a third second of disagreement
            anchor = doubleArrayOf(media, t); anchorOf = p
            return media
        }
        return play
    }

    private fun sample(c: Playing, t: Double): DoubleArray {
        val b = c.bands
        // Example: at 30 fps, 1.05 s gives pos 31.5, so frames 31 and 32 mix half and half. Past
        // the end, both clamp to the last frame. Values come out in 0..1.
        val pos = max(0.0, mediaTime(c, t) * b.fps)
        val i = min(b.n - 1, floor(pos).toInt())
        val j = min(b.n - 1, i + 1)
        val frac = pos - floor(pos)
        return DoubleArray(3) { k ->
            (b.at(i, k) * (1 - frac) + b.at(j, k) * frac) / 255
        }
    }

    // The reading for this frame. Calls less than 8 ms apart get the same
    // reading, so every place drawn in one frame moves alike.
    fun now(t: Double): Print.Song? {
        if (at != 0.0 && t - at < 8.0) return out            // same frame, two places
        // A `t` of 0 counts as no earlier call, and the first step is taken as 16 ms.
        val d = if (at == 0.0) 0.016 else (t - at) / 1000
        val dt = min(0.1, d)
        at = t
        val c = current()
        val offer = c != null && allowed()
        // Rises use the step capped at 0.1 s and fades the uncapped one, so a long gap can end the
        // dancing at once but never start it. At 16 ms steps, full depth takes 100 calls.
        depth = max(0.0, min(1.0, depth + if (offer) dt / RISE else -d / FALL))
        if (c != null) {
            val s = sample(c, t)
            // At 16 ms steps, a rise closes about 0.27 of its gap per call.
            val up = min(1.0, dt / ATTACK)               // rises ease in, falls follow at once
            for (k in 0..2) {
                hold[k] = if (s[k] > hold[k]) hold[k] + (s[k] - hold[k]) * up else s[k]
            }
        }
        if (depth > 0) room?.invoke(true)
        // With no `room`, the reading at zero depth is null.
        if (depth <= 0) { out = room?.invoke(false); return out }
        // Example: depth 0.25 gives 0.15625, while 0.5 stays 0.5.
        val d2 = depth * depth * (3 - 2 * depth)             // smoothstep from the ramp
        return Print.Song(d2, hold[0] * d2, hold[1] * d2, hold[2] * d2).also { out = it }
    }

    // Whether anything dances now or is about to.
    fun on() = depth > 0 || (current() != null && allowed())

    companion object {
        const val ATTACK = 0.06           // seconds for a band to catch up on a rise
        const val FALL = 0.9              // seconds for the dancing to fade out
        const val RISE = 1.6              // seconds for the dancing to come in
    }
}
