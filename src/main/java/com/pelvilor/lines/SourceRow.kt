/*
 * Lays out a Ring beside a vertical column holding the name, the says text and a SoundLine, styled
 * from look and type. Setting chosen passes the same flag to the ring, the line and the row's
 * selected state, so one assignment keeps them all in step. The figures supplier goes straight to
 * the line, which reads it each frame while chosen.
 */
package com.pelvilor.lines

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

// A row with a ring, a source's name, what it says, and its sound line.
class SourceRow(
    c: Context,
    val look: Look,
    val type: Type,
    name: String,
    says: String,
    val figures: () -> Print.Song?
) : LinearLayout(c) {
    var chosen = false
        set(v) {
            field = v
            ring.on = v
            line.chosen = v
            isSelected = v
        }
    private val dp = resources.displayMetrics.density
    private val ring = Ring(c, look)
    val line = SoundLine(c, look, figures)

    init {
        orientation = HORIZONTAL
        isClickable = true
        isFocusable = true
        setPadding(0, (8 * dp).toInt(), 0, (2 * dp).toInt())
        // The ring has a fixed 34 by 24 dp slot at the left.
        addView(ring, LayoutParams((34 * dp).toInt(), (24 * dp).toInt()))
        val col = LinearLayout(c).apply { orientation = VERTICAL }
        col.addView(TextView(c).apply {
            text = name
            typeface = type.serif
            setTextColor(look.text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        })
        col.addView(TextView(c).apply {
            text = says
            typeface = type.serif
            setTextColor(look.soft)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setLineSpacing(0f, 1.3f)
        })
        // The line fills the column's width at SoundLine.H dp tall.
        col.addView(line, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (SoundLine.H * dp).toInt()))
        // Width 0 with weight 1 lets the column take all the width the ring leaves.
        addView(col, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Name and text are joined so the whole row is read out as one item.
        contentDescription = "$name. $says"
    }
}
