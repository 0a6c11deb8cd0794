/*
 * Holds the colours that paint the page as colour ints, with two ready-made sets, BRIGHT and DARK.
 * Every field is one colour except sheen, which holds three. Many colours carry their strength in
 * the alpha channel: shadow has alpha 13 of 255 in the light set and 30 in the dark.
 */
package com.pelvilor.lines

import android.graphics.Color

/** The colour set of the page, in a light and a dark version. */
class Paper(
    val ink: Int,
    val grey: Int,
    val text: Int,
    val ground: Int,
    val card: Int,
    val pale: Int,
    val milk: Int,
    val cast: Int,
    val shadow: Int,
    val sheen: IntArray,
    val edge: Int,
    val vignette: Int,
    val glassEdge: Int,
    val rule: Int,
    val ruleMid: Int,
    val marker: Int,
    val fade: Int,
) {
    /**
     * Both sets are built once, when the companion is first used, and every caller shares them.
     */
    companion object {
        /**
         * Color.parseColor reads "#RRGGBB" as fully opaque and throws IllegalArgumentException on
         * text it cannot parse, so a bad literal fails when the companion loads.
         */
        private fun hex(s: String) = Color.parseColor(s)

        /** Light colours. */
        val BRIGHT = Paper(
            ink = hex("#2340A8"), grey = hex("#5A5F6E"), text = hex("#15171F"), ground = hex("#FBFBF8"),
            card = hex("#F8F6F0"), pale = hex("#C3CAD3"), milk = hex("#E9EBE4"), cast = Color.rgb(142, 154, 148),
            shadow = Color.argb(13, 30, 26, 18),
            sheen = intArrayOf(Color.argb(217, 255, 255, 255), Color.argb(0, 255, 255, 255), Color.argb(18, 130, 105, 60)),
            edge = Color.argb(31, 60, 50, 30), vignette = Color.argb(26, 60, 48, 20), glassEdge = Color.argb(56, 40, 32, 16),
            rule = Color.argb(33, 60, 50, 30), ruleMid = Color.argb(36, 60, 50, 30),
            marker = hex("#1F2A66"), fade = Color.rgb(246, 243, 236),
        )

        /** Dark colours. */
        val DARK = Paper(
            ink = hex("#9DB0F2"), grey = hex("#8E929E"), text = hex("#D9DBE2"), ground = hex("#101114"),
            card = hex("#17181C"), pale = hex("#3A4252"), milk = hex("#1D2027"), cast = Color.rgb(42, 51, 48),
            shadow = Color.argb(30, 0, 0, 0),
            sheen = intArrayOf(Color.argb(14, 255, 255, 255), Color.argb(0, 255, 255, 255), Color.argb(10, 0, 0, 0)),
            edge = Color.argb(40, 220, 222, 232), vignette = Color.argb(70, 0, 0, 0), glassEdge = Color.argb(46, 220, 222, 232),
            rule = Color.argb(46, 220, 222, 232), ruleMid = Color.argb(50, 220, 222, 232),
            marker = hex("#C9D3F6"), fade = hex("#17181C"),
        )
    }
}
