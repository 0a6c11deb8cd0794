package com.pelvilor.lines

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The rules the dancing rests on: what Heard makes of a window of sound, and how Dance eases a song's bands. */
class HearingTest {
    @Test
    fun aToneLandsInItsBandAndSilenceInNone() {
        val re = DoubleArray(16) { sin(it * 1.3) + it % 3 }
        val im = DoubleArray(16)
        val dft = (0 until 16).map { k -> (0 until 16).sumOf { re[it] * cos(2 * PI * k * it / 16) } to -(0 until 16).sumOf { re[it] * sin(2 * PI * k * it / 16) } }
        Heard.fft(re, im)
        assertArrayEquals(dft.map { it.first }.toDoubleArray(), re, 1e-9)
        assertArrayEquals(dft.map { it.second }.toDoubleArray(), im, 1e-9)

        val ear = Heard.Analyser(48000)
        val bands = DoubleArray(3)
        for ((band, hz) in listOf(100.0, 1000.0, 6000.0).withIndex()) {
            val total = ear.read(FloatArray(Heard.N) { (0.5 * sin(2 * PI * hz * it / 48000)).toFloat() }, bands)
            for (other in 0 until 3) if (other != band) assertTrue("$hz Hz in band $other", bands[band] - bands[other] > 40)
            assertEquals(total, bands[band], 1.0)
        }
        assertEquals(-200.0, ear.read(FloatArray(Heard.N), bands), 1e-9)
        assertArrayEquals(doubleArrayOf(-200.0, -200.0, -200.0), bands, 1e-9)
    }

    @Test
    fun theGateKeepsAStillOrDistantRoomDarkAndOpensOnALivelyOne() {
        // Half a second loud, half a second quiet, read every 40 ms; the top band is dead.
        fun run(quiet: Double, loud: Double, bands: (Double) -> DoubleArray = { doubleArrayOf(it, it, Double.NaN) },
                all: (Double) -> Double = { it }): Pair<Heard.Core, Double> {
            val core = Heard.Core()
            var most = 0.0
            for (i in 0 until 150) {
                val level = if (i / 12 % 2 == 1) loud else quiet
                val marks = core.step(bands(level), all(level), 0.04)
                assertFalse(marks.any { it.isNaN() })
                most = maxOf(most, marks.max())
            }
            return core to most
        }
        val (still, stillMost) = run(-20.0, -20.0)
        assertEquals(0.0, still.gate, 0.0); assertEquals(0.0, stillMost, 0.0)
        val (far, farMost) = run(-120.0, -90.0)
        assertEquals(0.0, far.gate, 0.0); assertEquals(0.0, farMost, 0.0)
        // The bass alone doesn't make a room lively.
        val (bass, bassMost) = run(-40.0, -10.0, { doubleArrayOf(it, -30.0, -30.0) }, { -30.0 })
        assertEquals(0.0, bass.gate, 0.0); assertEquals(0.0, bassMost, 0.0)
        val (lively, livelyMost) = run(-40.0, -10.0)
        assertEquals(1.0, lively.gate, 0.0)
        assertTrue(livelyMost > 0.5)
    }

    @Test
    fun theDancingRisesAndFallsWithTheSongAndKeepsItsTime() {
        // Ten frames a second, the low band falling by 5 a frame, so a reading tells the song's time.
        val bands = Dance.Bands(byteArrayOf(1, 10) + (0 until 50).flatMap { listOf((250 - 5 * it).toByte(), 0, 0) })
        fun low(seconds: Double) = (250 - 50 * seconds) / 255
        val dance = Dance()
        val song = Dance.Playing(bands)
        dance.started(song)
        var t = 1000.0
        var deep = 0.0
        while (t < 3000.0) { t += 16; song.currentTime = (t - 1000) / 1000; deep = dance.now(t)!!.g }
        assertEquals(1.0, deep, 0.0)
        // The player's own time stands still: the reading carries on by the clock for a third of a second.
        val at = song.currentTime
        for (i in 1..18) dance.now(t + 16.0 * i)
        t += 18 * 16
        assertEquals(low(at + 0.288), dance.now(t)!!.b, 1e-9)
        // Further apart than that, or seeking, the player's time is taken again.
        song.currentTime = at + 1.0
        assertEquals(low(at + 1.0), dance.now(t + 16)!!.b, 1e-9)
        song.currentTime = at + 1.2; song.seeking = true
        assertEquals(low(at + 1.2), dance.now(t + 32)!!.b, 1e-9)
        song.seeking = false; t += 32
        // Paused, the dancing fades in 0.9 s, taking a long gap whole: half the ramp at 0.45 s, none after.
        song.paused = true
        assertEquals(0.5, dance.now(t + 450)!!.g, 1e-9)
        assertNull(dance.now(t + 1000))
        // Nothing starts while dancing isn't allowed, and a long gap starts it by a tenth of a second only.
        song.paused = false; dance.allowed = { false }
        assertNull(dance.now(t + 6000))
        assertFalse(dance.on())
        dance.allowed = { true }
        val depth = 0.1 / Dance.RISE
        assertEquals(depth * depth * (3 - 2 * depth), dance.now(t + 12000)!!.g, 1e-12)
        assertFalse(Dance.Bands(byteArrayOf(2, 10, 1, 2, 3)).ok || Dance.Bands(byteArrayOf(1, 0, 1, 2, 3)).ok || Dance.Bands(byteArrayOf(1, 10, 1, 2)).ok)
        assertFalse(Dance.Bands(byteArrayOf()).ok || Dance.Bands(byteArrayOf(1)).ok)
    }
}
