/*
 * Builds, in code, the Android views shown around the dancing switch: a bordered button, a row
 * with that button and an optional link, and three notes called the first note, the ban and the
 * pardon. Each public function returns a new View wired to callbacks the caller passes in, and the
 * object keeps no state, so a changed on/off state needs a new view. Sizes are given in dp and
 * turned into pixels through px. Text comes from Copy, and type and most colours come from
 * SongLook. The ban card uses its own fixed dark palette instead.
 */
package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

// The views around the dancing switch: its button row, the first note,
// the ban and the pardon.
object DanceNotes {
    /**
     * Truncates to whole pixels: at density 2.75, 7 dp gives 19.25, so 19 px. A 1 dp value at a
     * density below 1 becomes 0, which is why setButton clamps its stroke.
     */
    private fun px(c: Context, d: Double) = (d * c.resources.displayMetrics.density).toInt()

    /**
     * Shared text factory for the monospaced weight at a size in sp. The link colour equals the
     * text colour, so spans don't stand out by colour alone.
     */
    private fun mono(c: Context, look: SongLook, text: CharSequence, sp: Float, color: Int) =
        TextView(c).apply {
            setText(text); typeface = look.type.mono400; textSize = sp; setTextColor(color)
            setLineSpacing(0f, 1.55f); setLinkTextColor(color)
        }

    // A vertical column with a dotted line down its left edge.
    private fun dotted(c: Context, look: SongLook): LinearLayout {
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            // The 12 dp left padding keeps children clear of the line, which is centred at 1 dp
            // with a 2 dp stroke and so covers 0 to 2 dp.
            setPadding(px(c, 12.0), px(c, 1.0), 0, px(c, 1.0))
        }
        val density = c.resources.displayMetrics.density
        // The setAlpha and setColorFilter overrides do nothing, so the line always draws in
        // look.ink.
        root.background = object : Drawable() {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = look.ink; strokeWidth = 2 * density; style = Paint.Style.STROKE
                // Dashes and gaps of 2 dp each are scaled by density, so the dots keep the same
                // look on any screen.
                pathEffect = DashPathEffect(floatArrayOf(2 * density, 2 * density), 0f)
            }
            override fun draw(cv: Canvas) {
                // The line runs the full bounds height, so it grows with however many children the
                // column holds.
                cv.drawLine(density, 0f, density, bounds.height().toFloat(), p)
            }
            override fun setAlpha(a: Int) {}
            override fun setColorFilter(f: ColorFilter?) {}
            @Deprecated("Deprecated in Java")
            override fun getOpacity() = PixelFormat.TRANSLUCENT
        }
        return root
    }

    fun setButton(c: Context, look: SongLook, text: String, act: () -> Unit) =
        mono(c, look, text, 12f, look.ink).apply {
            setPadding(px(c, 10.0), px(c, 7.0), px(c, 10.0), px(c, 7.0))
            isClickable = true; isFocusable = true
            setOnClickListener { act() }
            background = GradientDrawable().apply {
                // At least one pixel, so the border never disappears on low-density screens.
                setStroke(max(1, px(c, 1.0)), look.ink)
                cornerRadius = 2 * c.resources.displayMetrics.density
            }
        }

    // The switch: one button that says where it stands, and, when `audio`
    // is given, an underlined link beside it.
    fun switchRow(c: Context, look: SongLook, on: Boolean, flip: () -> Unit, audio: (() -> Unit)?): View =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The label reflects the `on` value passed in. Tapping only calls flip, so the row
            // must be rebuilt to show the new state.
            addView(setButton(c, look, "Dancing: " + if (on) "on" else "off", flip))
            if (audio != null) addView(mono(c, look, Copy.AUDIO_OPEN, 12f, look.ink).apply {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                isClickable = true; isFocusable = true
                setPadding(px(c, 14.0), px(c, 7.0), px(c, 4.0), px(c, 7.0))
                setOnClickListener { audio() }
            })
        }

    /**
     * Wrap-content params with a top margin in dp; the default of 0 gives no margin.
     */
    private fun lp(c: Context, top: Double = 0.0) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).also { it.topMargin = px(c, top) }

    // The first note about the dancing, with the switch. When the dancing
    // is on but this screen (`here` false) has nothing that dances, a line
    // says so.
    fun first(c: Context, look: SongLook, on: Boolean, here: Boolean, flip: () -> Unit, audio: (() -> Unit)? = null): View =
        dotted(c, look).apply {
            addView(mono(c, look, if (on)
                Copy.DANCE_ON
            else
                Copy.DANCE_OFF,
                12f, look.soft))
            // Added only for on=true with here=false, 8 dp below the opening line; with on=false
            // this line never shows, whatever `here` is.
            if (on && !here) addView(mono(c, look,
                Copy.DANCE_NOT_HERE,
                12f, look.soft), lp(c, 8.0))
            // Margins of 10 dp above and below set the switch row apart from the notes around it.
            addView(switchRow(c, look, on, flip, audio), lp(c, 10.0).also { it.bottomMargin = px(c, 10.0) })
            addView(mono(c, look, Copy.DANCE_ALSO, 12f, look.soft))
            // The column sets its own params, so any parent that honours margins places it 14 dp
            // below the view before it.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = px(c, 14.0) }
        }

    // The ban: a dark card with a way to bring the dancing back or keep it off.
    fun ban(c: Context, back: () -> Unit, keep: () -> Unit, film: () -> Unit, look: SongLook): View =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(c, 18.0), px(c, 16.0), px(c, 18.0), px(c, 14.0))
            background = GradientDrawable().apply {
                // This fixed dark fill ignores SongLook, so the card looks the same in every look.
                setColor(Color.parseColor("#15171F"))
                cornerRadius = 2 * c.resources.displayMetrics.density
            }
            addView(mono(c, look, Type.upper(Copy.BAN_LEAD), 12f, 0xFFFFFFFF.toInt()).apply {
                letterSpacing = 0.14f; setPadding(0, 0, 0, px(c, 8.0))
            })
            addView(TextView(c).apply {
                text = Copy.BAN_SAY
                typeface = look.type.serif; textSize = 15f
                setTextColor(Color.parseColor("#E9EAF0")); setLineSpacing(0f, 1.5f)
                setPadding(0, 0, 0, px(c, 10.0))
            })
            // The middle part of the film line is a link.
            addView(mono(c, look, SpannableStringBuilder(Copy.BAN_FILM[0]).apply {
                // `from` marks where the second part starts, so the span covers exactly
                // BAN_FILM[1]. BAN_FILM needs at least three entries.
                val from = length
                append(Copy.BAN_FILM[1])
                setSpan(object : ClickableSpan() {
                    override fun onClick(w: View) = film()
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = 0xFFFFFFFF.toInt(); ds.isUnderlineText = true
                    }
                }, from, length, 0)
                append(Copy.BAN_FILM[2])
            }, 12f, Color.parseColor("#A9AEC0")).apply {
                // LinkMovementMethod is what lets the ClickableSpan receive taps, and a highlight
                // colour of 0 hides the press highlight.
                movementMethod = LinkMovementMethod.getInstance(); highlightColor = 0
                setPadding(0, 0, 0, px(c, 14.0))
            })
            // A full-width white button with dark text, the inverse of the card; tapping calls
            // back.
            addView(mono(c, look, Type.upper(Copy.BAN_BACK), 13f,
                    Color.parseColor("#15171F")).apply {
                gravity = Gravity.CENTER; letterSpacing = 0.12f
                setPadding(px(c, 12.0), px(c, 11.0), px(c, 12.0), px(c, 11.0))
                isClickable = true
                setOnClickListener { back() }
                background = GradientDrawable().apply {
                    setColor(0xFFFFFFFF.toInt())
                    cornerRadius = 2 * c.resources.displayMetrics.density
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The keep-it-off choice is a small grey underlined link placed below the main button,
            // with 10 dp of top padding.
            addView(mono(c, look, Copy.BAN_KEEP, 11f, Color.parseColor("#8A8FA3")).apply {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setPadding(0, px(c, 10.0), 0, 0); isClickable = true
                setOnClickListener { keep() }
            }, lp(c))
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = px(c, 14.0); it.bottomMargin = px(c, 4.0) }
        }

    // The pardon: offers to switch the dancing back on, or to keep it off.
    fun pardon(c: Context, look: SongLook, back: () -> Unit, keep: () -> Unit): View =
        dotted(c, look).apply {
            addView(mono(c, look,
                Copy.PARDON,
                12f, look.soft))
            // The same back and keep pair as in the ban, but drawn in the light dotted style with
            // look's colours.
            addView(setButton(c, look, Copy.BAN_BACK, back), lp(c, 10.0).also { it.bottomMargin = px(c, 10.0) })
            addView(mono(c, look, Copy.BAN_KEEP, 11f, look.soft).apply {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG; isClickable = true
                setOnClickListener { keep() }
            })
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = px(c, 14.0) }
        }

}
