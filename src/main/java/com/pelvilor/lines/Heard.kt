package com.pelvilor.lines

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Hearing the room: an FFT analyser that reads three bands out of a window of samples,
 * and the cores that turn those band levels into marks between 0 and 1.
 * Nothing here touches the Android API.
 */
object Heard {
    /**
     * The FFT size of the analyser; `fft` needs a power of two, which 2048 is.
     */
    const val N = 2048                  // FFT size
    const val SENS = 0.5                // default sensitivity
    const val DEVICE_DB = -18.0
    const val DEVICE_SPAN = 2.0         // minimum span in dB for the device core
    const val DEVICE_MARGIN = 1.0       // dB above the band's recent average to count as an event, device core
    const val DEVICE_GAIN = 0.65        // output gain of the device core
    const val DEVICE_N = 1024           // the device's FFT size

    /** In-place radix-2 FFT; the length of both arrays must be a power of two. */
    fun fft(re: DoubleArray, im: DoubleArray) {
        // `re` and `im` must have the same length n, a power of two; otherwise the bit reversal
        // and butterflies index out of range or pair the wrong bins.
        val n = re.size
        // bit-reversal permutation
        var j = 0
        // j counts upward in bit-reversed order: clear the high set bits, then set the first clear
        // one.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            // Swapping only when i < j exchanges each pair once; swapping again would undo it.
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        // butterflies
        var len = 2
        while (len <= n) {
            val ang = -2 * PI / len
            val wr = cos(ang)
            val wi = sin(ang)
            var start = 0
            while (start < n) {
                val half = len / 2
                var cr = 1.0
                var ci = 0.0
                for (k in 0 until half) {
                    val a = start + k
                    val b = a + half
                    val xr = re[b]
                    val xi = im[b]
                    val tr = xr * cr - xi * ci
                    val ti = xr * ci + xi * cr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                    // The twiddle is advanced by one rotation instead of calling cos and sin per
                    // k; `next` keeps the old cr, which the new ci still needs.
                    val next = cr * wr - ci * wi
                    ci = ci * wr + cr * wi
                    cr = next
                }
                start += len
            }
            len = len shl 1
        }
    }

    /** Reads one window of samples into per-band dB, through a Blackman window and an FFT. */
    class Analyser(val rate: Int, val n: Int = N) {
        /**
         * Blackman window divided by n rather than n - 1, so it repeats with period n.
         */
        private val win = DoubleArray(n) {
            val d = it * (2 * PI) / n
            0.42 - cos(d) * 0.5 + cos(2 * d) * 0.08
        }
        private val re = DoubleArray(n)
        private val im = DoubleArray(n)
        val db = DoubleArray(n / 2)

        /** Fills `bands` with the dB of each of the three bands and returns the window's total dB. */
        fun read(x: FloatArray, bands: DoubleArray): Double {
            // `x` must hold at least n samples; only the first n are read.
            for (i in 0 until n) { re[i] = x[i] * win[i]; im[i] = 0.0 }
            fft(re, im)
            // Magnitude is scaled by 1/n and rounded to float precision before use.
            for (i in 0 until n / 2) db[i] = (20 * log10(sqrt(re[i] * re[i] + im[i] * im[i]) / n)).toFloat().toDouble()
            val df = rate.toDouble() / n
            var total = 0.0
            // Bin 0, the DC level, is left out of the total.
            for (i in 1 until db.size) total += Js.pow(10.0, db[i] / 10)   // sum of power over the window
            for (b in 0 until 3) {
                val lo = Core.BANDS[b][0]; val hi = Core.BANDS[b][1]
                var p = 0.0
                // With rate 48000 and n 2048, df ≈ 23.44 Hz, so 40–160 Hz reads bins 2..6. If from
                // > to, p stays 0.
                val from = maxOf(1, Math.ceil(lo / df).toInt()); val to = minOf(db.size - 1, Math.floor(hi / df).toInt())
                for (i in from..to) p += Js.pow(10.0, db[i] / 10)
                // The 1e-20 floor turns an empty band into -200 dB, the same floor `Core.step`
                // uses for silence.
                bands[b] = 10 * log10(p + 1e-20)
            }
            return 10 * log10(total + 1e-20)
        }
    }

    /** Something that turns per-band dB into marks, with a gate telling how alive the whole signal is. */
    interface Steps {
        val gate: Double
        val sens: Double
        fun step(dIn: DoubleArray, allIn: Double, dt: Double): DoubleArray
    }

    /**
     * One band tracker. Per band it follows the band's own recent range (lo/hi around a smoothed
     * level) and marks an event when the moment stands above the band's recent average by a margin.
     * A shared gate keeps everything dark while the room is still or too quiet.
     */
    class Core(
        override var sens: Double = SENS,
        val spanMin: Double = SPAN_MIN,
        val margin: Double = MARGIN,
        val gain: Double = 1.0
    ) : Steps {
        val lo = DoubleArray(3)                 // where each band quiets to
        val hi = DoubleArray(3)                 // where each band reaches
        val sm = DoubleArray(3)                 // each band's smoothed level
        val past = Array(3) { ArrayList<Double>() }   // each band's recent levels
        val ring = DoubleArray(3)               // each band's decaying event strength
        var ahi = 0.0
        var alo = 0.0                           // the whole signal's range
        var asm = 0.0                           // the whole signal's smoothed level
        var n = 0
        override var gate = 0.0                 // how alive the whole signal is right now (0 still, 1 alive)

        /**
         * At sens 0.5: still 3 dB, ceil -18 dB, top 11 dB. still bottoms out at 1.5 once sens
         * passes 0.875.
         */
        private fun still() = max(1.5, 5 - 4 * sens)
        private fun ceil() = -DROP[0] - DROP[1] * sens
        private fun top() = 14 - 6 * sens

        override fun step(dIn: DoubleArray, allIn: Double, dt: Double): DoubleArray {
            val marks = DoubleArray(3)
            // The comparisons also send NaN to -200, since NaN fails `>`.
            val raw = dIn.copyOf(); val all = if (allIn > -200.0) allIn else -200.0
            for (i in 0 until 3) if (!(raw[i] > -200.0)) raw[i] = -200.0   // a dead band enters as silence
            // The first step seeds every range at the current level, so spans start at zero and
            // the gate starts closed.
            if (n == 0) { for (i in 0 until 3) { lo[i] = raw[i]; hi[i] = raw[i]; sm[i] = raw[i] }; alo = all; ahi = all; asm = all }
            n++
            val sa = 1.0 - exp(-dt / 0.1)                 // 100 ms smoothing
            val s = ceil(); val t = top()
            val fall = dt * FALL                          // how fast each range forgets, in dB
            // hi sinks toward the smoothed level by `fall` per step but never below it; lo rises
            // the same way.
            asm += (all - asm) * sa; ahi = max(asm, ahi - fall); alo = min(asm, alo + fall)
            var span = ahi - alo
            for (i in 0 until 3) {
                sm[i] += (raw[i] - sm[i]) * sa; hi[i] = max(sm[i], hi[i] - fall); lo[i] = min(sm[i], lo[i] + fall)
                // Band 0 does not widen the span that feeds the still-room guard.
                if (i != 0) span = max(span, hi[i] - lo[i])
            }
            // still-room guard times the near-gate on the whole signal
            gate = clamp((span - still()) / STILL[1]) * clamp((all - (s + CEIL_ALL - NEAR[0])) / NEAR[1])
            for (i in 0 until 3) {
                // the event: this moment against the band's own recent average, minus a margin
                val q = past[i]
                // The average covers earlier levels only, and the first step of a band never marks
                // an event.
                val avg = if (q.isEmpty()) 0.0 else q.sum() / q.size
                val over = if (q.isEmpty()) 0.0 else max(0.0, raw[i] - avg - margin)
                // At most BACK levels are kept, oldest dropped first.
                q.add(raw[i]); if (q.size > BACK) q.removeAt(0)
                // A fresh event replaces the ring only when stronger than the decaying one.
                ring[i] = max(clamp(over / t), ring[i] * exp(-dt / RING))
                // where the moment sits in the band's own range
                val rise = clamp((raw[i] - lo[i]) / max(spanMin, CEIL[i] + s - lo[i]))
                val w = BANDS[i][2]
                // Marks stay zero while the gate is shut and are unscaled once it reaches OPEN.
                marks[i] = clamp(gain * clamp(ring[i] * w + (1 - w) * rise)) * clamp(gate / OPEN)
            }
            return marks
        }

        companion object {
            const val KNEE = 0.6
            const val RING = 0.2                // s the event ring decays in
            const val FALL = 4.0                // dB per second each range forgets
            const val BACK = 8                  // how many recent levels the event is read against
            const val CEIL_ALL = -18.0
            const val MARGIN = 3.0              // dB above the recent average to count as an event
            const val SPAN_MIN = 12.0           // minimum span in dB a band is scaled against
            const val OPEN = 0.3                // gate level at which marks are fully shown
            val BANDS = arrayOf(doubleArrayOf(40.0, 160.0, 0.75), doubleArrayOf(250.0, 2000.0, 0.4), doubleArrayOf(4000.0, 10000.0, 0.7)) // low, high Hz and event weight
            val CEIL = doubleArrayOf(-18.0, -22.0, -31.0)
            val DROP = doubleArrayOf(6.0, 24.0)
            val NEAR = doubleArrayOf(40.0, 8.0)
            val STILL = doubleArrayOf(3.0, 4.0)

            fun device(sens: Double = SENS) = Core(sens, DEVICE_SPAN, DEVICE_MARGIN, DEVICE_GAIN)

            fun boost(sens: Double) = 2 * sens + 0.6

            /** Lifts a mark by the sensitivity, easing softly toward 1 above the knee. */
            fun lift(v: Double, sens: Double): Double {
                val lifted = v * boost(sens)
                return if (lifted <= KNEE) lifted else (1 - exp(-(lifted - KNEE) / 0.4)) * 0.4 + KNEE
            }

            fun clamp(v: Double) = if (v < 0) 0.0 else if (v > 1) 1.0 else v
        }
    }

    /** Two cores, each renewed every CYCLE seconds half a cycle apart, cross-faded so neither's history grows stale. */
    class Cycle(override val sens: Double = SENS, val make: () -> Core = { Core.device(sens) }) : Steps {
        override var gate = 0.0
            private set
        private var a: Core = make()
        private var b: Core = make()
        // Ages start half a cycle apart, so share(4) = 1 puts all weight on `a` while the fresh
        // `b` counts for nothing.
        private val age = doubleArrayOf(4.0, 0.0)

        override fun step(dIn: DoubleArray, allIn: Double, dt: Double): DoubleArray {
            for (k in 0 until 2) {
                age[k] += dt
                if (age[k] >= CYCLE) {
                    // Subtracting CYCLE rather than zeroing keeps the two cores half a cycle
                    // apart.
                    age[k] -= CYCLE
                    val core = make()
                    if (k == 0) a = core else b = core
                }
            }
            // share is sin², rest cos²; each core is renewed just when its own weight is zero.
            val share = share(age[0])
            val rest = 1 - share
            // Both cores step every frame, so the one faded out keeps learning.
            val fromA = a.step(dIn, allIn, dt)
            val fromB = b.step(dIn, allIn, dt)
            gate = a.gate * share + b.gate * rest
            return DoubleArray(3) { fromA[it] * share + fromB[it] * rest }
        }

        companion object {
            const val CYCLE = 8.0

            /** The weight of the first core: zero when it has just been renewed. */
            fun share(age: Double): Double {
                val s = sin(age * PI / CYCLE)
                return s * s
            }
        }
    }

    /** Drives what is shown from the core: eased in while sound is heard, eased out when it stops. */
    class Over(val core: Steps = Core()) {
        val hold = DoubleArray(3)             // each band's held mark: rises with ATTACK, drops at once
        private var at = 0.0
        private var depth = 0.0               // 0 = nothing shown, 1 = fully shown
        private var readAt = 0.0
        private var heardAt = -1e9            // when the gate last opened
        private var out: Print.Song? = null   // last answer, held between frames

        var level = 0.0                       // the brightest band of the last answer
            private set

        fun reset() { depth = 0.0; at = 0.0; readAt = 0.0; heardAt = -1e9; out = null; level = 0.0; for (i in 0 until 3) hold[i] = 0.0 }

        /** `read` fills the per-band dB for the window at time t (ms) and returns its total dB, or null when nothing could be read. */
        fun now(t: Double, held: Boolean, read: (DoubleArray) -> Double?): Print.Song? {
            if (held) { depth = 0.0; out = null }
            // Calls within 8 ms of the last return the held answer unchanged.
            if (!held && at != 0.0 && t - at < 8.0) return out
            // A t of exactly 0 is taken as no earlier call; dt is capped at 0.1 s.
            val dt = if (at == 0.0) 0.016 else min(0.1, (t - at) / 1000); at = t
            if (t - readAt >= 36.0) {                                  // reads are spaced at least 36 ms apart
                val rdt = if (readAt == 0.0) FRAME else min(0.2, (t - readAt) / 1000); readAt = t
                val marks = DoubleArray(3)
                // When nothing could be read the core is not stepped and the held marks stay.
                read(marks)?.let { raw ->
                    val r = core.step(marks, raw, rdt)
                    for (i in 0 until 3) r[i] = Core.lift(r[i], core.sens)
                    // The threshold drops to 0.1 while sound was heard within 2 s, so the gate
                    // lingers once opened.
                    if (core.gate > (if (t - heardAt < HOLD * 1000) 0.1 else 0.2)) heardAt = t
                    // At rdt 0.04, k ≈ 0.67 of the gap is closed per read; falls are taken at
                    // once.
                    val k = min(1.0, rdt / ATTACK)
                    for (i in 0 until 3) {
                        var x = r[i]
                        if (x > hold[i]) x = (x - hold[i]) * k + hold[i]
                        hold[i] = x
                    }
                }
            }
            // While held, reads still feed the core so it keeps learning, but nothing is shown.
            if (held) { level = 0.0; return null }
            val heard = t - heardAt < HOLD * 1000
            // Depth goes 0→1 in RISE seconds of sound and 1→0 in FALL seconds of quiet.
            depth = max(0.0, min(1.0, depth + if (heard) dt / RISE else -dt / FALL))
            if (depth <= 0.0) { out = null; level = 0.0; return null }
            // depth 0.5 gives w 0.5; depth 0.25 gives ≈ 0.16.
            val w = depth * depth * (3 - 2 * depth)   // smoothstep
            out = Print.Song(w, hold[0] * w, hold[1] * w, hold[2] * w)
            level = max(out!!.b, max(out!!.m, out!!.h))
            return out
        }

        companion object {
            const val ATTACK = 0.06
            const val FALL = 0.9
            const val FRAME = 0.04
            const val HOLD = 2.0
            const val RISE = 0.8
        }
    }
}
