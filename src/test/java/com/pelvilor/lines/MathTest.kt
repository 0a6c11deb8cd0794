/*
 * Checks the pure numeric helpers against fixed answers: Js's rounding and number formatting,
 * Svg's path reading and bounding boxes, and Motion's keyframe poses and cubic-bezier easing. No
 * Android host is needed, so the class runs as a plain JUnit test. The pow check compares Js.pow
 * with StrictMath.pow bit for bit over a grid of fixed and seeded random operands, so any drift in
 * one result fails the run.
 */
package com.pelvilor.lines

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

/** The rules the drawing's numbers rest on: Js, Svg and Motion. */
class MathTest {
    @Test
    fun numbersComeOutAsTheBrowserWritesThem() {
        // Halves round toward positive infinity: 2.5 gives 3 but -2.5 gives -2. The -0.5 case must
        // come back as positive zero, because list equality compares boxed Doubles, which tell 0.0
        // and -0.0 apart.
        assertEquals(listOf(3.0, -2.0, 0.0, -3.0), listOf(2.5, -2.5, -0.5, -2.6).map { Js.round(it) })
        // Js.num rounds to at most the given decimals and drops trailing zeros. So -0.004 at 2
        // gives "0" with no minus sign, 2.0 at 1 gives "2", and 1.25 at 1 rounds up to "1.3".
        assertEquals(listOf("0", "3.1", "-3.07", "1.3", "2", "1.23"),
            listOf(Js.num(-0.004, 2), Js.num(3.1, 2), Js.num(-3.07, 2), Js.num(1.25, 1), Js.num(2.0, 1), Js.num(1.2345, 3)))
        // Js.fixed always keeps exactly the given digits. 1.005 gives "1.00" because the stored
        // double lies just below 1.005. -1.5 at 0 goes away from zero to "-2", unlike Js.round,
        // and -0.0 prints with no sign.
        assertEquals(listOf("1.00", "-2", "0.00", "2.50"), listOf(Js.fixed(1.005, 2), Js.fixed(-1.5, 0), Js.fixed(-0.0, 2), Js.fixed(2.5, 2)))
        // Js.str writes 1e20 out in full, writes 1.5e-5 as a plain decimal, and prints negative
        // zero as "0".
        assertEquals(listOf("100000000000000000000", "0.000015", "0.1", "0", "-Infinity"),
            listOf(1e20, 1.5e-5, 0.1, -0.0, Double.NEGATIVE_INFINITY).map { Js.str(it) })
        // For 1e-7 and 1e21 the two calls together must fail. Js.fixed runs first, so a throw from
        // it alone already passes the check.
        for (v in listOf(1e-7, 1e21)) assertTrue(runCatching { Js.fixed(v, 2); Js.str(v) }.isFailure)
        assertEquals("-1,234,567", Js.grouped(-1234567))
        // int32 truncates and wraps modulo 2^32. For example 4294967301 is 2^32 + 5, so it gives
        // 5, and -1.9 truncates to -1. NaN gives 0.
        assertEquals(listOf(5, -1, 0), listOf(Js.int32(4294967301.0), Js.int32(-1.9), Js.int32(Double.NaN)))
        // pow is fdlibm's, as StrictMath's is: the same bits for ordinary, negative, tiny and huge values.
        val rnd = Random(52)
        // The bases include both zeros, the smallest subnormal, huge values, infinities, NaN and a
        // value just above 1. The 200 seeded randoms fall in [-300, 700).
        val xs = listOf(0.0, -0.0, 1.0, -1.0, 2.0, -8.0, 10.0, 4.9e-324, 1e-310, 1e300, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NaN, 1.0000000001) + List(200) { (rnd.nextDouble() - 0.3) * 1e3 }
        // The exponents include odd and even integers, which decide the sign for negative bases,
        // and 1/3. They also include 2^52 + 1, an odd integer, and 2^53 + 2, past where doubles
        // are all even. The randoms fall in [-20, 20).
        val ys = listOf(0.0, 0.5, 1.0, -1.0, 2.0, 3.0, -3.0, 1.0 / 3, 1e10, 3e9, -1e20, Double.POSITIVE_INFINITY,
            Double.NaN, 4503599627370497.0, 9.007199254740994E15) + List(50) { (rnd.nextDouble() - 0.5) * 40 }
        for (x in xs) for (y in ys)
            // Comparing bits makes NaN match NaN and tells -0.0 from 0.0. The message names the
            // failing pair.
            assertEquals("$x^$y", StrictMath.pow(x, y).toBits(), Js.pow(x, y).toBits())
    }

    @Test
    fun pathsReadRelativeCommandsArcsAndTheirBounds() {
        val said = StringBuilder()
        // A pen that records each call as text, so the whole reading can be checked as one string.
        val pen = object : Svg.Pen {
            override fun move(x: Double, y: Double) { said.append("M$x,$y ") }
            override fun line(x: Double, y: Double) { said.append("L$x,$y ") }
            override fun cubic(x1: Double, y1: Double, x2: Double, y2: Double, x: Double, y: Double) { said.append("C$x1,$y1,$x2,$y2,$x,$y ") }
            override fun quad(x1: Double, y1: Double, x: Double, y: Double) { said.append("Q$x1,$y1,$x,$y ") }
            override fun close() { said.append("Z ") }
        }
        // Traced: c from 10,10 ends at 13,10. s reflects 12,10 through 13,10 to give 14,10, and
        // its repeated pairs reflect again to 20,17. m after z is relative to 10,10, giving 11,11,
        // and the pair after it is an implicit line. t turns into Q with a reflected control, and
        // "1e1-1" splits into 10 and -1.
        Svg.read("M10 10c1 0 2 0 3 0s5 5 6 6 1 2 3 4z m1 1 2 2h-3V0q1 1 2 0t2 0 1e1-1", pen)
        assertEquals("M10.0,10.0 C11.0,10.0,12.0,10.0,13.0,10.0 C14.0,10.0,18.0,15.0,19.0,16.0 " +
            "C20.0,17.0,20.0,18.0,22.0,20.0 Z M11.0,11.0 L13.0,13.0 L10.0,13.0 L10.0,0.0 " +
            "Q11.0,1.0,12.0,0.0 Q13.0,-1.0,14.0,0.0 Q15.0,1.0,24.0,-1.0 ", said.toString())
        // Each string must throw: one lacks a leading move, one has an unknown letter, one has an
        // arc flag of 2, and one has an odd coordinate count.
        for (bad in listOf("10 10", "M0 0 X1 1", "M0 0 A5 5 0 2 1 10 0", "M0 0 L1")) {
            assertTrue(bad, runCatching { Svg.read(bad, pen) }.isFailure)
        }
        fun box(d: String) = Svg.bounds(d).let { doubleArrayOf(it.x0, it.y0, it.x1, it.y1) }
        assertArrayEquals(doubleArrayOf(-5.0, 10.0, 15.0, 25.0), box("M10 10 l5 5 h-20 v10 z"), 1e-9)
        // The box reaches the curve's peak at t = 0.5, which is y = 5, not the control point's 10.
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 10.0, 5.0), box("M0 0 Q5 10 10 0"), 1e-9)
        // A semicircle goes up with sweep, down without; radii too small to span the chord grow to fit.
        assertArrayEquals(doubleArrayOf(0.0, -5.0, 10.0, 0.0), box("M0 0 A5 5 0 0 1 10 0"), 1e-9)
        // A radius of 1 cannot span a chord of 10, so it grows to 5, and without sweep the arc
        // bulges down to y = 5.
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 10.0, 5.0), box("M0 0 A1 1 0 0 0 10 0"), 1e-9)
        // The large arc of a circle of radius 5 through a chord of 6 reaches 9 below it.
        assertArrayEquals(doubleArrayOf(-2.0, 0.0, 8.0, 9.0), box("M0 0 a5 5 0 1 0 6 0"), 2e-3)
        // A zero radius draws the arc as a straight line, so the box is flat.
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 10.0, 0.0), box("M0 0 A0 5 0 0 1 10 0"), 1e-9)
        // An empty path yields an empty box whose width is negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, Svg.bounds("").w, 0.0)
    }

    @Test
    fun posesFollowTheirKeyframesDirectionsAndEasing() {
        fun pose(cls: String, t: Double, delay: Double = 0.0) = Motion.pose(cls, t, delay)!!
        assertEquals(-5.0, pose("sway", 0.0).rot, 1e-9)
        assertEquals(5.0, pose("sway", 3.4).rot, 1e-9)
        assertEquals(0.0, pose("sway", 1.7).rot, 1e-9)
        // The delay is taken off t, so t = 1 with a delay of 1 poses like t = 0.
        assertEquals(-5.0, pose("sway", 1.0, 1.0).rot, 1e-9)
        assertEquals(180.0, pose("spin", 1.4).rot, 1e-9)
        assertEquals(-1.45, pose("flow", 0.4).dash, 1e-9)
        assertEquals(-2.9, pose("fall", 0.45).dash, 1e-9)
        assertEquals(-5.8, pose("fall", 0.0).dash, 1e-9)
        // Between two named stops, each eased on its own.
        pose("flick", 0.18).let { assertEquals(0.96, it.sx, 1e-9); assertEquals(1.05, it.sy, 1e-9); assertEquals(0.875, it.opacity, 1e-9) }
        pose("rise", 0.0).let { assertEquals(1.5, it.ty, 1e-9); assertEquals(0.0, it.opacity, 1e-9) }
        assertEquals(1.0, pose("rise", 0.78).opacity, 1e-9)
        pose("blink", 0.0).let { assertEquals(1.0, it.sy, 1e-9); assertEquals(1.0, it.opacity, 1e-9) }
        assertEquals(1.4, pose("drift", 3.0).tx, 1e-9)
        // Sway turns about the bottom centre (0.5, 1) and has no dash pattern.
        pose("sway", 0.0).let { assertEquals(0.5, it.ox, 0.0); assertEquals(1.0, it.oy, 0.0); assertNull(it.dashes) }
        assertEquals(listOf(3.2, 2.6), pose("flow", 0.0).dashes!!.toList())
        // An unknown class name gives null rather than throwing.
        assertNull(Motion.pose("nothing", 0.0, 0.0))

        assertEquals(0.3153568125725393, Motion.ease("ease-in", 0.5), 1e-6)
        assertEquals(0.1291619310473198, Motion.ease("ease-in-out", 0.25), 1e-6)
        // Where x's slope vanishes Newton stalls, and bisection finds the point.
        assertEquals(0.17688083747904151, Motion.bezier(1.0, 0.0, 0.0, 1.0, 0.45), 1e-6)
        // Progress outside [0, 1] clamps to 0 and 1, even though the control y values overshoot.
        assertEquals(listOf(0.0, 1.0), listOf(Motion.bezier(0.4, 2.0, 0.6, -1.0, -1.0), Motion.bezier(0.4, 2.0, 0.6, -1.0, 2.0)))
        // Step easing is not supported and throws.
        assertTrue(runCatching { Motion.ease("steps", 0.5) }.isFailure)
    }
}
