/*
 * Sizes a card for a screen. From the screen width it derives padding, a say font size and a
 * button font size, shrinking each size until its column holds a minimum number of ems, and it
 * decides whether the two buttons stack. The column widths in ems pick line counts from step
 * tables through rows. card then trades say lines against the square glass height, trying the deep
 * count first, then the ordinary count, then whatever fits. A null result means a column is too
 * narrow for the tables or the glass would fall below GLASS_LEAST of the width.
 */
package com.pelvilor.lines

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Card geometry. Each table maps a width in ems to a line count; the start
 * step is snapped from the font scale.
 */
object Fit {
    const val PAD = 0.046
    const val LARGE = 6
    /**
     * Font-scale multipliers of BASE; start returns an index into this array and card reads
     * STEPS[step], so step must be 0 to 6.
     */
    val STEPS = doubleArrayOf(.85, 1.0, 1.15, 1.3, 1.5, 1.8, 2.0)
    /**
     * DEEP_ORD and DEEP are both indexed from DEEP_FROM ems in DEEP_STEP increments; TALL is
     * indexed from TALL_FROM ems in TALL_STEP increments.
     */
    val DEEP_ORD = intArrayOf(
        18, 18, 18, 17, 16, 16, 15, 14, 14, 14, 14, 13, 12, 12, 12, 12, 12, 11, 11,
        11, 10, 10, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
    )
    val DEEP = intArrayOf(
        28, 26, 26, 25, 24, 24, 23, 21, 21, 21, 21, 19, 19, 18, 18, 17, 17, 17, 16, 16,
        16, 15, 15, 15, 15, 14, 14, 14, 13, 13, 13, 12, 12, 12, 12, 12, 12, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 9, 9, 9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
    )
    val TALL = intArrayOf(
        11, 11, 11, 9, 9, 9, 8, 8, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    )

    const val WORD_SAY = 5.62
    const val WORD_TWO = 6.62
    const val SAY_LH = 1.45
    const val TWO_LH = 1.4
    const val SAY_SIDE = 0.12631578947368421
    const val SAY_TOP = 0.7157894736842105
    const val TWO_PX = 0.6060606060606061
    const val TWO_PY = 0.4848484848484849
    const val BI = 2.0
    const val BI_GAP = 0.36363636363636365
    const val TWO_K = 0.6947368421052631
    const val FOOT = 0.55
    const val MARGIN = 14.0
    const val BASE = 16.5
    const val GLASS_MIN = 0.62
    const val GLASS_LEAST = 0.45
    const val SAY_MIN = 3
    const val TRACK = 0.06

    const val DEEP_FROM = 7.0
    const val DEEP_STEP = 0.25
    const val TALL_FROM = 4.0
    const val TALL_STEP = 0.25

    const val NUMBER_LEAST = 0.5
    private val NUMBER = Regex("\\d{1,3}(?:,\\d{3})+[^\\s]*")

    enum class Scroll { NONE, LONG, ANY }

    class Card(
        val step: Int,
        val w: Double,
        val h: Double,
        val pad: Double,
        val glass: Double,
        val type: Double,
        val two: Double,
        val sayLines: Int,
        val sayH: Double,
        val twoLines: Int,
        val twoH: Double,
        val sayEms: Double,
        val twoEms: Double,
        val stacked: Boolean,
        val scroll: Scroll,
    ) {
        /**
         * Centres the glass horizontally; a stacked button spans the text width and takes half of
         * the doubled twoH.
         */
        val glassX get() = (w - glass) / 2.0
        val buttonW get() = if (stacked) w - pad * 2 else (w / 2.0) - pad
        val buttonH get() = if (stacked) twoH / 2.0 else twoH

        /** Pixel width of the say text column at [density]. */
        fun sayPx(density: Double) = ((w - pad * 2 - type * SAY_SIDE * 2) * density).toInt()

        /** Pixel width of a button's text at [density]. */
        fun twoPx(density: Double) = ((buttonW - two * TWO_PX * 2) * density).toInt()
    }

    /** Index of the step nearest to the font scale. */
    fun start(fontScale: Float): Int {
        // Starts at 1.0, and the strict comparison keeps the earlier index on a tie; a font scale
        // of 1.7 picks 1.8, index 5.
        var best = 1
        for (i in STEPS.indices) {
            if (abs(STEPS[i] - fontScale) < abs(STEPS[best] - fontScale)) best = i
        }
        return best
    }

    /**
     * Matches only numbers with at least one comma group plus any non-space suffix, so "12,500pts"
     * matches whole and "500" alone gives null.
     */
    fun number(s: CharSequence): IntRange? = NUMBER.find(s)?.range

    fun rows(table: IntArray, from: Double, step: Double, ems: Double): Int {
        // The epsilon keeps a width exactly on a step boundary from flooring one step low through
        // rounding; a column of 18.02 ems gives floor(11.02 / 0.25) = 44, and DEEP[44] is 10
        // lines.
        val i = floor((ems - from) / step + 1e-9).toInt()
        // Widths below from give -1, which card treats as too narrow, and widths past the table
        // end reuse the last entry.
        return if (i < 0 || table.isEmpty()) -1 else table[min(i, table.size - 1)]
    }

    /**
     * Card geometry for a screen. The line-count tables can be replaced by
     * [deep], [ord] and [tall].
     */
    fun card(
        screenW: Double, screenH: Double, step: Int,
        deep: ((Double) -> Int)? = null,
        ord: ((Double) -> Int)? = null,
        tall: ((Double) -> Int)? = null,
    ): Card? {
        val w = screenW - MARGIN * 2
        val pad = w * PAD
        var type = BASE * STEPS[step]
        val textW = w - pad * 2
        // Shrinks the say font so the column is exactly WORD_SAY ems wide.
        if (textW / type - SAY_SIDE * 2 < WORD_SAY) type = textW / (WORD_SAY + SAY_SIDE * 2)
        var two = type * TWO_K
        val col = (textW - type * SAY_SIDE * 2) / type
        val buttonW = w / 2.0 - pad
        // Buttons stack when half the width holds fewer than WORD_TWO ems; the button font shrinks
        // only if even the full text width is too narrow.
        val stacked = buttonW / two - TWO_PX * 2 < WORD_TWO
        if (stacked && textW / two - TWO_PX * 2 < WORD_TWO) two = textW / (WORD_TWO + TWO_PX * 2)
        val twoCol = (if (stacked) textW else buttonW) / two - TWO_PX * 2
        val d = deep?.invoke(col) ?: rows(DEEP, DEEP_FROM, DEEP_STEP, col)
        val o = ord?.invoke(col) ?: rows(DEEP_ORD, DEEP_FROM, DEEP_STEP, col)
        val t = tall?.invoke(twoCol) ?: rows(TALL, TALL_FROM, TALL_STEP, twoCol)
        // An override may also return a negative count to reject the screen.
        if (d < 0 || o < 0 || t < 0) return null
        val sayH = type * SAY_LH
        var twoH = TWO_PY * 2 * two + BI * two + BI_GAP * two + t * TWO_LH * two
        // Stacked buttons sit one above the other, so the button block is twice as tall.
        if (stacked) twoH *= 2
        val sayTop = type * SAY_TOP
        val foot = FOOT * pad
        val textH = pad + sayTop + twoH + foot
        val minGlass = w * GLASS_MIN
        // The glass is square, capped by the text width and by the height left after the text and
        // the say lines.
        fun glassFor(lines: Int) = min(w - 2 * pad, screenH - textH - lines * sayH)
        val sayLines: Int
        val scroll: Scroll
        // Keeping the deep count needs no scrolling; falling back to the ordinary count marks long
        // text as scrolling.
        if (glassFor(d) >= minGlass) {
            sayLines = d
            scroll = Scroll.NONE
        } else if (glassFor(o) >= minGlass) {
            sayLines = o
            scroll = Scroll.LONG
        } else {
            // Fits as many say lines as the minimum glass allows, never fewer than SAY_MIN, even
            // if that shrinks the glass below GLASS_MIN.
            sayLines = max(SAY_MIN, floor((screenH - textH - minGlass) / sayH).toInt())
            scroll = Scroll.ANY
        }
        val glass = glassFor(sayLines)
        // The glass may end up between GLASS_LEAST and GLASS_MIN of the width; anything smaller
        // rejects the card.
        if (glass < w * GLASS_LEAST) return null
        val say = sayLines * sayH
        return Card(
            step, w, textH + say + glass, pad, glass, type, two, sayLines, sayTop + say,
            t, twoH, col, twoCol, stacked, scroll,
        )
    }
}
