package com.pelvilor.lines

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Number formatting and arithmetic that come out the way a browser's JavaScript writes them.
 */
object Js {
    /**
     * StrictMath is specified to give the same bits on every JVM, which Math.sin, cos and tan may
     * not, so results match from device to device.
     */
    fun sin(x: Double): Double = StrictMath.sin(x)

    fun cos(x: Double): Double = StrictMath.cos(x)

    fun tan(x: Double): Double = StrictMath.tan(x)

    /** JavaScript's Math.round: halves round up. */
    fun round(v: Double): Double {
        val fl = kotlin.math.floor(v)
        // Halves go toward +∞ (2.5 → 3, -2.5 → -2), unlike kotlin.math.round, which sends halves
        // to the even neighbour.
        return if (v - fl >= 0.5) fl + 1.0 else fl
    }

    /**
     * [v] with at most one (`places == 1`) or two decimals, trailing zeros dropped.
     */
    fun num(v: Double, places: Int): String {
        // Any places other than 1 gives two decimals.
        val scale = if (places == 1) 10 else 100
        if (v.isNaN()) return "NaN"
        if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
        // roundToLong sends halves up; values too large for a Long clamp to Long.MIN_VALUE or
        // Long.MAX_VALUE.
        val r = (v * scale).roundToLong()
        // Anything that rounds to zero, -0.004 with two places for instance, prints "0" rather
        // than "-0".
        if (r == 0L) return "0"
        // Digits come from the magnitude so the sign is written once: -3.07 → r = -307, ip = 3, fp
        // = 7 → "-3.07".
        val a = kotlin.math.abs(r)
        val ip = a / scale
        val fp = (a % scale).toInt()
        val tail = when {
            fp == 0 -> ""
            places == 1 -> ".$fp"
            fp % 10 != 0 -> ".${fp.toString().padStart(2, '0')}"
            else -> ".${fp / 10}"
        }
        return (if (r < 0) "-" else "") + "$ip" + tail
    }

    /**
     * JavaScript's `toFixed`: the exact value rounded half-up to [digits] places;
     * values of 1e21 and above, and infinities, go through [str].
     */
    fun fixed(v: Double, digits: Int): String {
        if (v.isNaN()) return "NaN"
        // The infinity test never fires alone, because |±∞| ≥ 1e21 already holds.
        if (kotlin.math.abs(v) >= 1e21 || v.isInfinite()) return str(v)
        val neg = v < 0
        // BigDecimal(double) is the exact binary value, so 1.005 (stored just below) gives "1.00".
        // -0.0 is not < 0 and prints "0.00".
        val abs = BigDecimal(kotlin.math.abs(v))
            .setScale(digits, RoundingMode.HALF_UP).toPlainString()
        return if (neg) "-$abs" else abs
    }

    /**
     * JavaScript's number-to-string, for the values it can match: whole numbers
     * below 1e21 print bare, others in plain decimals between 1e-6 and 1e21;
     * anything that would need exponent notation throws.
     */
    fun str(v: Double): String {
        if (v.isNaN()) return "NaN"
        if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
        // Whole values print exactly without exponent (1e20 → "100000000000000000000"); -0.0 gives
        // "0".
        if (v == Math.rint(v) && kotlin.math.abs(v) < 1e21)
            return BigDecimal(v).toPlainString()          // exact, no exponent
        val a = kotlin.math.abs(v)
        // Below 1e-6 JavaScript switches to exponent form, which this method doesn't produce.
        require(a >= 1e-6 && a < 1e21) {
            "Js.str doesn't write $v as the browser would"
        }
        // Double.toString uses an "E" form below 1e-3 and from 1e7; BigDecimal's plain string
        // writes those out, 1.5E-5 → "0.000015".
        return BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
    }

    /** Digits grouped in threes with commas, as toLocaleString("en-US") writes them. */
    fun grouped(n: Long): String {
        val s = kotlin.math.abs(n).toString()
        val out = StringBuilder()
        for (i in s.indices) {
            // A comma goes before a digit when the count of digits after it is a multiple of
            // three: "1234567" → "1,234,567".
            if (i > 0 && (s.length - i) % 3 == 0) out.append(',')
            out.append(s[i])
        }
        return (if (n < 0) "-" else "") + out
    }

    /** Int32 truncation (ToInt32 modular wrap). */
    fun int32(v: Double): Int =
        if (v.isNaN() || v.isInfinite()) 0
        else BigDecimal(v).toBigInteger().toInt()

    // —— IEEE-754 word accessors ——————————————————————————————————————————
    private fun hi(d: Double): Int = (d.toRawBits() ushr 32).toInt()
    /**
     * hi is the sign, exponent and top 20 mantissa bits; lo is the remaining 32 mantissa bits.
     */
    private fun lo(d: Double): Int = d.toRawBits().toInt()
    private fun withLo(d: Double, l: Int): Double =
        Double.fromBits((d.toRawBits() and 0xFFFFFFFFL.inv()) or (l.toLong() and 0xFFFFFFFFL))
    private fun withHi(d: Double, h: Int): Double =
        Double.fromBits((d.toRawBits() and 0xFFFFFFFFL) or (h.toLong() shl 32))

    /**
     * tiny * tiny underflows to 0.0 and huge * huge overflows to Infinity, so the result carries
     * the sign of s.
     */
    private const val tiny = 1e-300
    private const val huge = 1E300

    private const val lg2_h = 0.6931471824645996
    private const val lg2_l = -1.904654299957768e-09
    private const val lg2 = 0.6931471805599453
    private const val ivln2_h = 1.4426950216293335
    private const val ivln2_l = 1.9259629911266175e-08
    private const val ivln2 = 1.4426950408889634
    private const val two53 = 9.007199254740992E15
    private const val cp = 0.9617966939259756
    private const val cp_h = 0.9617967009544373
    private const val cp_l = -7.028461650952758e-09
    private const val L1 = 0.5999999999999946
    private const val L2 = 0.4285714285785502
    private const val L3 = 0.33333332981837743
    private const val L4 = 0.272728123808534
    private const val L5 = 0.23066074577556175
    private const val L6 = 0.20697501780033842
    private const val P1 = 0.16666666666666602
    private const val P2 = -0.0027777777777015593
    private const val P3 = 6.613756321437934e-05
    private const val P4 = -1.6533902205465252e-06
    private const val P5 = 4.1381367970572385e-08
    private const val ovt = 8.008566259537294e-17

    private val bp = doubleArrayOf(1.0, 1.5)
    private val dp_h = doubleArrayOf(0.0, 0.5849624872207642)
    private val dp_l = doubleArrayOf(0.0, 1.350039202129749e-08)

    /** x^y built only from add, multiply, divide, sqrt and bit operations, so it is the same on every runtime. */
    fun pow(x: Double, y: Double): Double {
        val hx = hi(x)
        val lx = lo(x)
        val hy = hi(y)
        val ly = lo(y)
        var ix = hx and 0x7fffffff
        val iy = hy and 0x7fffffff
        if ((iy or ly) == 0) return 1.0                      // y = ±0 → 1 (incl. 0^0)
        if (ix > 0x7ff00000 || (ix == 0x7ff00000 && lx != 0) ||
            iy > 0x7ff00000 || (iy == 0x7ff00000 && ly != 0)
        ) return x + y                                        // NaN
        // for x < 0: 0 = y not an integer, 1 = odd integer, 2 = even integer
        var yisint = 0
        if (hx < 0) {
            // Every double with |y| ≥ 2^53 is an even integer.
            if (iy >= 0x43400000) yisint = 2                  // even integer y
            else if (iy >= 0x3ff00000) {                      // |y| >= 1.0
                val k = (iy shr 20) - 0x3ff
                val jj: Int
                // When k > 20 the integer part reaches into the low word; y is an integer only if
                // the bits below it are zero, and its last integer bit gives the parity.
                if (k > 20) {
                    jj = ly ushr (52 - k)
                    yisint = if ((jj shl (52 - k)) == ly) 2 - (jj and 1) else 0
                } else if (ly == 0) {
                    jj = iy shr (20 - k)
                    yisint = if ((jj shl (20 - k)) == iy) 2 - (jj and 1) else 0
                } else yisint = 0
            }
        }
        if (ly == 0) {                                        // special y = ±inf, ±1, 2
            if (iy == 0x7ff00000) {
                if (((ix - 0x3ff00000) or lx) == 0) return y - y   // (±1)^inf = NaN
                // |x| > 1 sends +∞ to ∞ and -∞ to 0; |x| < 1 does the reverse.
                return if (ix >= 0x3ff00000) (if (hy >= 0) y else 0.0)
                else (if (hy < 0) -y else 0.0)
            }
            if (iy == 0x3ff00000) return if (hy < 0) 1.0 / x else x
            if (hy == 0x40000000) return x * x
            // Only for x ≥ 0: (-0)^0.5 is +0 and (-∞)^0.5 is +∞, which sqrt would not give.
            if (hy == 0x3fe00000 && hx >= 0) return sqrt(x)  // y = 0.5
        }
        var ax = abs(x)
        if (lx == 0 && (ix == 0x7ff00000 || ix == 0 || ix == 0x3ff00000)) {
            var z = ax
            if (hy < 0) z = 1.0 / z
            if (hx < 0) {
                // (-1) to a non-integer is NaN; odd y keeps the sign, so (-0)^-3 → -∞.
                if (((ix - 0x3ff00000) or yisint) == 0) z = Double.NaN
                else if (yisint == 1) z = -z
            }
            return z
        }
        // 1 when x's sign bit is clear, 0 when set.
        val xNonNegative = (hx shr 31) + 1
        if ((xNonNegative or yisint) == 0) return Double.NaN  // negative x, non-integer y
        var s = 1.0
        if ((xNonNegative or (yisint - 1)) == 0) s = -1.0     // (-1)**(odd int)
        // t1 + t2 = log2(|x|)
        val t1: Double
        val t2: Double
        // Unless |x| is within an ulp or so of 1, a y this large is sure to overflow or underflow.
        if (iy > 0x41e00000) {                                // |y| > 2^31
            if (iy > 0x43f00000) {                            // |y| > 2^64 → over/underflow
                if (ix <= 0x3fefffff) return if (hy < 0) huge * huge else tiny * tiny
                if (ix >= 0x3ff00000) return if (hy > 0) huge * huge else tiny * tiny
            }
            if (ix < 0x3fefffff) return if (hy < 0) s * huge * huge else s * tiny * tiny
            if (ix > 0x3ff00000) return if (hy > 0) s * huge * huge else s * tiny * tiny
            // |x| close to 1: log2(x) by a short series in t = x - 1
            val t = ax - 1.0
            val w = t * t * (0.5 - (0.3333333333333333 - 0.25 * t) * t)
            val u = ivln2_h * t
            val v = t * ivln2_l - w * ivln2
            // Zeroing the low word leaves at most 21 significant bits, so y1 * t1 later is exact.
            t1 = withLo(u + v, 0)
            t2 = v - (t1 - u)
        } else {
            var n = 0
            // Subnormal x is scaled by 2^53 to get a normal exponent; n takes the 53 back.
            if (ix < 0x00100000) {                            // subnormal
                ax *= two53
                n -= 53
                ix = hi(ax)
            }
            n += (ix shr 20) - 0x3ff
            val j = ix and 0x000fffff
            ix = j or 0x3ff00000                              // mantissa scaled into [1, 2)
            val k: Int
            if (j <= 0x3988E) k = 0                           // |ss| < sqrt(3/2)
            else if (j < 0xBB67A) k = 1                       // |ss| < sqrt(3)
            else {
                // A mantissa above the second bound is halved and the exponent raised, keeping ss
                // small.
                k = 0; n += 1; ix -= 0x00100000
            }
            ax = withHi(ax, ix)
            // ss = (ax - bp) / (ax + bp), split into s_h + s_l
            var u = ax - bp[k]
            var v = 1.0 / (ax + bp[k])
            val ss = u * v
            val s_h = withLo(ss, 0)
            var t_h = withHi(0.0, ((ix shr 1) or 0x20000000) + 0x00080000 + (k shl 18))
            var t_l = ax - (t_h - bp[k])
            val s_l = v * ((u - s_h * t_h) - s_h * t_l)
            // log(ax) from its series in ss
            var s2 = ss * ss
            var r = s2 * s2 * (L1 + s2 * (L2 + s2 * (L3 + s2 * (L4 + s2 * (L5 + s2 * L6)))))
            r += s_l * (s_h + ss)
            s2 = s_h * s_h
            t_h = withLo(3.0 + s2 + r, 0)
            t_l = r - ((t_h - 3.0) - s2)
            u = s_h * t_h
            v = s_l * t_h + t_l * ss
            val p_h = withLo(u + v, 0)
            val p_l = v - (p_h - u)
            // scale by 2/(3 ln 2) and add the exponent n
            val z_h = cp_h * p_h
            val z_l = cp_l * p_h + p_l * cp + dp_l[k]
            val t = n.toDouble()
            t1 = withLo(z_h + z_l + dp_h[k] + t, 0)
            t2 = z_l - (t1 - t - dp_h[k] - z_h)
        }
        // (t1 + t2) * y as p_h + p_l, with y split into y1 + (y - y1)
        val y1 = withLo(y, 0)
        val p_l = (y - y1) * t1 + y * t2
        var p_h = y1 * t1
        val product = p_l + p_h
        val j = hi(product)
        val i = lo(product)
        if (j >= 0x40900000) {                                // z >= 1024
            if (((j - 0x40900000) or i) != 0) return s * huge * huge      // overflow
            // At exactly 1024 the low part decides whether rounding would carry past the largest
            // double.
            if (p_l + ovt > product - p_h) return s * huge * huge
        } else if ((j and 0x7fffffff) >= 0x4090cc00) {        // z <= -1075
            if (((j - 0xc090cc00.toInt()) or i) != 0) return s * tiny * tiny   // underflow
            if (p_l <= product - p_h) return s * tiny * tiny
        }
        val absHi = j and 0x7fffffff
        var k = (absHi shr 20) - 0x3ff
        var n = 0
        if (absHi > 0x3fe00000) {                             // |z| > 0.5: take out the integer part n
            // Adds half a unit at the integer bit so n is the nearest integer and p_h - n lies
            // within ±0.5.
            n = j + (0x00100000 shr (k + 1))
            k = ((n and 0x7fffffff) shr 20) - 0x3ff
            val t = withHi(0.0, n and (0x000fffff shr k).inv())
            n = ((n and 0x000fffff) or 0x00100000) shr (20 - k)
            if (j < 0) n = -n
            p_h -= t
        }
        // 2^(fraction) by its series, then scaled by 2^n
        val t = withLo(p_l + p_h, 0)
        val u = t * lg2_h
        val v = (p_l - (t - p_h)) * lg2 + t * lg2_l
        val z = u + v
        val w = v - (z - u)
        val tt = z * z
        val series = z - tt * (P1 + tt * (P2 + tt * (P3 + tt * (P4 + tt * P5))))
        val r = z * series / (series - 2.0) - (w + z * w)
        var result = 1.0 - (r - z)
        val scaledHi = hi(result) + (n shl 20)
        // If adding n would take the exponent field to 0 or below, pasting bits is wrong; scalb
        // rounds into the subnormal range.
        result = if ((scaledHi shr 20) <= 0) {                // subnormal output
            Math.scalb(result, n)
        } else {
            withHi(result, scaledHi)
        }
        // s is -1 only for negative x with odd integer y.
        return s * result
    }
}
