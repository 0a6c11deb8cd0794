/*
 * Renders the current print at 1600 pixels wide, writes its path beneath the glass as hand-drawn
 * L/R letters, and stores the result as a PNG. make scales card units to pixels, lets a still
 * Painter draw the card and glass, then hands the band under the glass to write. write builds
 * every letter from strokes placed by pt, and each jitter draws the next value from one generator
 * made from Road.h(path), so adding or reordering jit calls changes every later letter. save
 * inserts through MediaStore with a pending flag on Q and later, or writes a file directly on
 * older versions.
 */
package com.pelvilor.lines

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlin.math.ceil
import kotlin.math.min

/** The sheet rendered at full width for sharing, and saved to Pictures/Lines. */
object Shot {
    const val WIDTH = 1600
    fun make(view: PrintView, ms: Double): Bitmap? {
        val c = view.card ?: return null
        // One card unit becomes s pixels: a card 400 wide gives s = 4, so a height of 600 makes a
        // 2400-pixel-tall bitmap.
        val s = WIDTH / c.w
        val bmp = Bitmap.createBitmap(WIDTH, ceil(c.h * s).toInt(), Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(if (view.paper === Paper.DARK) view.ground else Color.WHITE)
        val p = Painter(view.type, still = true, dp = s.toFloat()); p.develop = false; p.paper = view.paper
        p.settle(view.print)
        // From here everything is drawn in card units; the restore at 120 undoes only the glass
        // translation, and the one at 124 undoes this scale.
        cv.save(); cv.scale(s.toFloat(), s.toFloat())
        p.drawCard(cv, c.w, c.h)
        // Centres the glass horizontally, with its top one pad below the card's top.
        cv.save(); cv.translate(((c.w - c.glass) / 2).toFloat(), c.pad.toFloat())
        p.drawGlass(cv, view.print, c.glass, ms, view.corners())
        cv.restore()
        // the path, written in the space under the glass
        val y = c.pad + c.glass; val b = c.h - c.pad * Fit.FOOT; val inset = c.pad * 1.6
        write(cv, view.print.cur, inset, y + (b - y) * 0.18, c.w - c.pad * 3.2, (b - y) * 0.64, view.paper.marker)
        cv.restore()
        return bmp
    }

    /** Writes the path as L/R letters in groups of four, in two rows past 26
     *  letters, with jitter seeded by the path so the same path always looks
     *  the same. */
    fun write(cv: Canvas, path: String, x: Double, y: Double, w: Double, h: Double, marker: Int = Paper.BRIGHT.marker) {
        if (path.isEmpty()) return
        val g = path.map { if (it == 'a') 'L' else 'R' }
        // Example: 30 letters gives 2 rows of per = 15.
        val rows = if (g.size > 26) 2 else 1
        val per = ceil(g.size.toDouble() / rows).toInt()
        // Letter size is capped by height (1.55 s per row) and by row width in units of s: 0.55
        // per letter, 0.28 per gap and 0.62 extra between groups; for per = 15 that is 8.25 + 3.92
        // + 1.86 = 14.03.
        val s = min(h / (rows * 1.55), w / (per * 0.55 + (per - 1) * 0.28 + (ceil(per / 4.0) - 1) * 0.62))
        val rng = Runes.rng(Road.h(path))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            color = marker; strokeWidth = (s * 0.10).toFloat()
        }
        val slant = 0.16 + jit(rng, 0.03)
        for (r in 0 until rows) {
            val seg = g.subList(r * per, minOf(g.size, (r + 1) * per))
            // Recomputed for this row alone, because the last row can be shorter; pen then centres
            // it.
            val w2 = seg.size * 0.55 + (seg.size - 1) * 0.28 + (ceil(seg.size / 4.0) - 1) * 0.62
            var pen = x + (w - w2 * s) / 2 + jit(rng, s * 0.3)
            // Rows are stacked 1.55 s apart and centred vertically, with the baseline 1.2 s below
            // each row's top.
            val base = y + (h - rows * s * 1.55) / 2 + r * s * 1.55 + 1.2 * s
            val tilt = jit(rng, 0.12 * s)
            seg.forEachIndexed { i, ch ->
                if (i > 0) pen += (0.28 + if (i % 4 == 0) 0.62 else 0.0) * s + jit(rng, s * 0.05)
                // tilt makes the baseline drift in proportion to how far the pen has moved across
                // the width.
                val b0 = base + (pen - x) * tilt / w + jit(rng, 0.04 * s)
                val sc = s * (1 + jit(rng, 0.06))
                cv.drawPath(Path().apply {
                    // Glyph points are (u across, v up from the baseline) in letter units; R is a
                    // stem, a cubic bowl and a separate leg.
                    if (ch == 'L') { move(pen, slant, sc, b0, rng, 0.02, 1.0); line(pen, slant, sc, b0, rng, 0.0, 0.0); line(pen, slant, sc, b0, rng, 0.5, 0.02) }
                    else { move(pen, slant, sc, b0, rng, 0.02, 0.0); line(pen, slant, sc, b0, rng, 0.0, 1.0); curve(pen, slant, sc, b0, rng, 0.42, 1.04, 0.5, 0.52, 0.03, 0.5); move(pen, slant, sc, b0, rng, 0.16, 0.5); line(pen, slant, sc, b0, rng, 0.52, 0.0) }
                }, paint)
                pen += s * 0.55
            }
        }
    }
    /**
     * Centred on zero, spanning ±a when r() spans 0 to 1.
     */
    private fun jit(r: () -> Double, a: Double) = (r() - 0.5) * 2 * a
    private fun pt(pen: Double, slant: Double, s: Double, base: Double, r: () -> Double, u: Double, v: Double): Pair<Float, Float> {
        val du = u + jit(r, 0.025); val dv = v + jit(r, 0.025)
        // slant shears each point right by slant·v, and y is flipped because canvas y grows
        // downward.
        return Pair((pen + (du + slant * dv) * s).toFloat(), (base - dv * s).toFloat())
    }
    private fun Path.move(pen: Double, slant: Double, s: Double, base: Double, r: () -> Double, u: Double, v: Double) {
        val p = pt(pen, slant, s, base, r, u, v); moveTo(p.first, p.second)
    }
    private fun Path.line(pen: Double, slant: Double, s: Double, base: Double, r: () -> Double, u: Double, v: Double) {
        val p = pt(pen, slant, s, base, r, u, v); lineTo(p.first, p.second)
    }
    private fun Path.curve(pen: Double, slant: Double, s: Double, base: Double, r: () -> Double, u1: Double, v1: Double, u2: Double, v2: Double, u3: Double, v3: Double) {
        val a = pt(pen, slant, s, base, r, u1, v1); val b = pt(pen, slant, s, base, r, u2, v2); val e = pt(pen, slant, s, base, r, u3, v3)
        cubicTo(a.first, a.second, b.first, b.second, e.first, e.second)
    }

    /** Save to Pictures/Lines. Returns the saved uri, or null on failure. */
    fun save(context: Context, bmp: Bitmap, name: String): Uri? = try {
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val vals = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lines")
                // Keeps the entry hidden until the PNG is written; the update at 189 publishes it.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null from insert or openOutputStream throws here and ends in the catch, giving
            // null.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals)!!
            resolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            uri
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lines")
            dir.mkdirs(); var f = File(dir, name); var i = 2
            // Example: with lines-5.png taken, tries lines-5-2.png, then lines-5-3.png.
            while (f.exists()) { f = File(dir, name.removeSuffix(".png") + "-${i++}.png") }  // never clobber
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val vals = ContentValues().apply {
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.DATA, f.absolutePath)
                put(MediaStore.Images.Media.DISPLAY_NAME, f.name)
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals)
        }
    } catch (e: Exception) {
        null
    }

    fun name(path: String) = "lines-${Tree.index(path)}.png"
}
