package com.pelvilor.lines

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One input option as a row: a ring that is filled when the option is on, beside the label that names it.
 */
class InputRow(c: Context, look: Look, type: Type, name: String, on: Boolean) : LinearLayout(c) {
  init {
    val d = resources.displayMetrics.density
    orientation = HORIZONTAL; isClickable = true; isFocusable = true
    gravity = Gravity.CENTER_VERTICAL; setPadding(0, (5 * d).toInt(), 0, (5 * d).toInt())
    // The ring gets 26 by 20 dp beside the label.
    addView(Ring(c, look, true).apply { this.on = on }, LayoutParams((26 * d).toInt(), (20 * d).toInt()))
    addView(TextView(c).apply { text = name; typeface = type.mono400; setTextColor(if (on) look.ink else look.soft); textSize = 12.5f },
      LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    // Screen readers hear the name, and the selected state reports whether the option is on.
    contentDescription = name; isSelected = on
  }
}
