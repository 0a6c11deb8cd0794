package com.pelvilor.lines

import android.graphics.Path

/** Builds an Android [Path] from SVG path data. */
fun svgPath(d: String): Path {
    // Svg.read drives the pen in path order. Coordinates arrive as doubles and are narrowed to
    // floats, the only precision android.graphics.Path takes.
    val p = Path()
    Svg.read(d, object : Svg.Pen {
        override fun move(x: Double, y: Double) { p.moveTo(x.toFloat(), y.toFloat()) }
        override fun line(x: Double, y: Double) { p.lineTo(x.toFloat(), y.toFloat()) }
        override fun cubic(x1: Double, y1: Double, x2: Double, y2: Double, x: Double, y: Double) {
            p.cubicTo(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), x.toFloat(), y.toFloat())
        }
        override fun quad(x1: Double, y1: Double, x: Double, y: Double) { p.quadTo(x1.toFloat(), y1.toFloat(), x.toFloat(), y.toFloat()) }
        override fun close() { p.close() }
    })
    return p
}
