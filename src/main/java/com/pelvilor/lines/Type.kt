package com.pelvilor.lines

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.provider.Settings
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import java.util.Locale
import kotlin.math.max

/** True when the phone's animator duration scale is 0: animations are off. The setting defaults to 1 when it is unset. */
fun stillOf(context: Context): Boolean = Settings.Global.getFloat(
    context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
) == 0f

/** The app's faces and the paints and layouts of the card's words, on the phone's own faces. */
class Type {
    val serif: Typeface = Typeface.SERIF
    val mono: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    val mono400: Typeface = Typeface.MONOSPACE

    private fun paint(face: Typeface, size: Float) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = face; textSize = size }

    /** The story's words. */
    fun say(size: Float) = paint(serif, size)
    /** The answers' words. */
    fun two(size: Float) = paint(serif, size)
    /** The counts in the glass's corners. */
    fun corner(size: Float) = paint(mono, size).apply { letterSpacing = 0.06f }

    /** The story's lines, its grouped number already at the size it is drawn. */
    fun sayLayout(text: String, paint: TextPaint, widthPx: Int): StaticLayout {
        val k = numberScale(text, paint, widthPx)
        val n = Fit.number(text)
        val s = SpannableString(text)
        if (n != null && k < 1f) s.setSpan(RelativeSizeSpan(k), n.first, n.last + 1, 0)
        return lines(s, paint, widthPx)
    }

    fun twoLayout(text: String, paint: TextPaint, widthPx: Int): StaticLayout = lines(text, paint, widthPx)

    private fun lines(text: CharSequence, paint: TextPaint, widthPx: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, widthPx))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build()

    /** How far the comma-grouped number in [text] shrinks to fit one line, never below Fit.NUMBER_LEAST. */
    fun numberScale(text: String, paint: TextPaint, widthPx: Int): Float {
        val n = Fit.number(text) ?: return 1f
        val w = paint.measureText(text, n.first, n.last + 1)
        if (w <= widthPx) return 1f
        return max(Fit.NUMBER_LEAST.toFloat(), widthPx / w)
    }

    companion object {
        fun upper(s: String): String = s.uppercase(Locale.ROOT)
    }
}
