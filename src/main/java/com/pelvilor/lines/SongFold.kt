/*
 * Builds a column holding a NotesMark above a hidden body of song cards, one card per key in keys,
 * in list order. Tapping the mark calls open, which sets the mark's open flag and the body's
 * visibility together. Each card stacks a caps title line, a tappable note, a PlayerView, an empty
 * slot and, when the song has lyrics, a label that toggles a Ceiling. Slots are filled only in
 * init, so under returns null for any key not passed in.
 */
package com.pelvilor.lines

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/** The song fold. Closed it is a single mark; opened it shows each song
 *  as a card: the title in caps, the note beneath it, the player, a slot
 *  for content mounted under the song, and the lyrics behind a toggle
 *  inside a Ceiling.
 */
@SuppressLint("ViewConstructor")
class SongFold(
    context: Context, val story: Story, val keys: List<String>,
    val look: SongLook, val prose: (List<Story.Run>) -> CharSequence
) : LinearLayout(context) {
    private val dp = resources.displayMetrics.density
    /**
     * Scales a dp value by density and truncates to whole pixels; at density 2.75, px(26.0) is
     * 71.5, giving 71.
     */
    private fun px(d: Double) = (d * dp).toInt()

    val mark = NotesMark(context, look)
    /** Holds the song cards; hidden until the mark opens the fold. */
    val body = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    /**
     * Keyed by song key; if keys holds a duplicate, the later card's slot replaces the earlier
     * one.
     */
    private val slots = HashMap<String, LinearLayout>()
    fun under(k: String): LinearLayout? = slots[k]

    init {
        orientation = VERTICAL
        setPadding(0, px(26.0), 0, 0)
        addView(mark, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        body.setPadding(px(16.0), px(14.0), 0, px(2.0))
        // The background paints only a vertical rule down the body's left edge, at least one pixel
        // wide even below density 1; alpha and color filter calls have no effect.
        body.background = object : Drawable() {
            val paint = Paint().apply { color = look.rule }
            override fun draw(c: Canvas) {
                c.drawRect(0f, 0f, max(1f, dp), bounds.height().toFloat(), paint)
            }
            override fun setAlpha(a: Int) {}
            override fun setColorFilter(f: ColorFilter?) {}
            @Deprecated("")
            override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
        }
        for ((i, k) in keys.withIndex()) {
            // getValue throws when a key has no entry in story.songs, so every key in keys must
            // name a song.
            val song = story.songs.getValue(k)

            /* Title, then note. */
            val head = words(Type.upper("${song.name} · ${song.length}"),
                12f, look.type.mono400, look.soft).apply {
                letterSpacing = 0.06f
                // Only cards after the first get 26dp above them; the body's own 14dp top padding
                // sets the first gap.
                setPadding(0, if (i > 0) px(26.0) else 0, 0, px(8.0))
            }
            body.addView(head)
            // Copy.songNote gets the note runs with two functions: one yields a run's text only
            // when its kind is "t", the other wraps a string as a "t" run. prose then turns the
            // result into display text.
            val note = words(prose(Copy.songNote(
                k,
                song.note,
                { r: Story.Run -> if (r.kind == "t") r.text else null },
                { s: String -> Story.Run("t", s) }
            )),
                17f, look.type.serif, look.text, true).apply {
                // Lets link spans in the note respond to taps; words sets a transparent highlight
                // so a tap leaves no tint.
                movementMethod = android.text.method.LinkMovementMethod.getInstance()
                setPadding(0, 0, 0, px(14.0))
            }
            body.addView(note)

            /* The player sits between the note and the lyrics. */
            body.addView(PlayerView(context, song, look))

            // Added after the player and before the lyrics, so content mounted through under(k)
            // lands between them.
            val under = LinearLayout(context).apply { orientation = VERTICAL }
            slots[k] = under
            body.addView(under)
            if (song.lyrics.isNotEmpty()) {
                body.addView(lyrics(song))
            }
        }
        // Starts hidden; later changes go through open, which keeps the body in step with
        // mark.open.
        body.visibility = GONE
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { topMargin = px(10.0) })
        mark.setOnClickListener { open(!mark.open) }
    }

    fun open(on: Boolean) {
        mark.open = on
        body.visibility = if (on) VISIBLE else GONE
    }

    private fun words(
        text: CharSequence, sp: Float, face: android.graphics.Typeface,
        color: Int, italic: Boolean = false
    ) = TextView(context).apply {
        this.text = text
        // An italic request derives an italic style of the given face; otherwise the face is used
        // as is.
        typeface = if (italic) android.graphics.Typeface.create(face, android.graphics.Typeface.ITALIC) else face
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setLineSpacing(0f, 1.5f)
        setLinkTextColor(look.ink)
        highlightColor = Color.TRANSPARENT
    }

    /** An underlined label that shows or hides the song's lyrics,
     *  held in a Ceiling. */
    private fun lyrics(song: Story.Song): View {
        val shelf = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(0, px(12.0), 0, 0)
        }
        val toggle = words(Type.upper(story.songLabel), 12f, look.type.mono400, look.soft).apply {
            letterSpacing = 0.06f
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setPadding(0, px(4.0), px(10.0), px(4.0))
            isClickable = true
            isFocusable = true
        }
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(0, 0, px(10.0), px(4.0))
        }
        card.addView(words(story.songSay, 15f, look.type.serif, look.text, true).apply {
            setPadding(0, px(4.0), 0, px(14.0))
        })
        for ((label, lines) in song.lyrics) {
            if (label != null) {
                card.addView(words(Type.upper(label), 11f, look.type.mono400, look.soft).apply {
                    letterSpacing = 0.06f
                    setPadding(0, px(16.0), 0, px(2.0))
                })
            }
            for (ln in lines) {
                card.addView(words(SpannableString(ln).apply {
                    // The first line of each lyric is flush and its wrapped lines are indented
                    // 20dp, so long lines hang.
                    setSpan(LeadingMarginSpan.Standard(0, px(20.0)), 0, ln.length, 0)
                }, 15f, look.type.serif, look.text))
            }
            // A 1-by-4dp empty view adds space after each lyric section.
            card.addView(View(context), LayoutParams(1, px(4.0)))
        }
        val area = Ceiling(context, look.ink).apply {
            addView(card)
            visibility = GONE
        }
        // Each tap flips the Ceiling between shown and gone and colors the label ink while lyrics
        // show, soft while hidden.
        toggle.setOnClickListener {
            val show = area.visibility != VISIBLE
            area.visibility = if (show) VISIBLE else GONE
            toggle.setTextColor(if (show) look.ink else look.soft)
        }
        shelf.addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        shelf.addView(area, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { topMargin = px(6.0) })
        return shelf
    }
}
