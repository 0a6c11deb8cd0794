/*
 * Builds a bottom-sheet dialog for choosing among songs, a microphone and device audio, and keeps
 * it in step with `Listen` and `Sound`. The constructor builds every view once. `refresh()` then
 * marks the chosen row, rebuilds the list of microphones and picks one status line. Row clicks
 * hand the choice to `Listen` or the activity and refresh at once. A single `listen` lambda is
 * registered when the dialog shows and removed on dismiss, and `Listen.watch` is switched on and
 * off in the same pair.
 */
package com.pelvilor.lines

import android.app.Dialog
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max

/**
 * A bottom sheet to choose what the pictures dance to: the app's own songs, what a
 * microphone hears, or what this phone plays.
 */
class Drawer(val a: MainActivity, val look: Look,
             val type: Type) : Dialog(a) {

    /**
     * Used to convert dp to pixels. At density 2.75, 24 dp becomes 66 px.
     */
    private val dp = a.resources.displayMetrics.density

    /**
     * `toInt()` truncates. At density 2.75, 22 dp gives 60.5 and becomes 60.
     */
    private fun px(d: Double) = (d * dp).toInt()

    /**
     * `refresh()` reads this by index: 0 is songs, 1 is microphone and 2 is device. The rows must
     * be added in that order.
     */
    private val rows = ArrayList<SourceRow>()
    /**
     * Emptied and refilled on every `refresh()`, so it always shows the microphones connected at
     * that moment.
     */
    private val inputsBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Its text is replaced by every `refresh()`.
     */
    private val stateLine = TextView(a)

    /**
     * Holds all the content under the grab handle and sits inside the height-capped scroll.
     */
    private val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

    /** Refreshes the sheet when Listen or Sound report a change. */
    private val listen: () -> Unit = { a.runOnUiThread { refresh() } }

    init {
        // The window may be null. A transparent window background lets the sheet's rounded top
        // corners show.
        window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setGravity(Gravity.BOTTOM)
            w.setWindowAnimations(android.R.style.Animation_InputMethod)
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setDimAmount(if (look.dark) 0.5f else 0.32f)
        }
        setCanceledOnTouchOutside(true)

        // The corner radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded.
        val sheet = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(24.0), px(10.0), px(24.0), px(22.0))
            background = GradientDrawable().apply {
                setColor(look.card)
                cornerRadii = floatArrayOf(28 * dp, 28 * dp, 28 * dp, 28 * dp, 0f, 0f, 0f, 0f)
            }
        }
        // The small grab handle, 32 by 4 dp and centred.
        sheet.addView(View(a).apply {
            background = GradientDrawable().apply {
                setColor(PrintView.alpha(look.soft, 0.45)); cornerRadius = 2 * dp
            }
        }, LinearLayout.LayoutParams(px(32.0), px(4.0)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = px(6.0); bottomMargin = px(18.0)
        })

        // The body scrolls when it must; it never grows past 85 percent of the screen's height.
        val scroll = ScrollBox(this, a).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        scroll.addView(body)
        sheet.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        body.addView(words(Copy.AUDIO_HEAD.uppercase(), 12.5f, type.mono400,
            look.soft).apply { letterSpacing = 0.12f; setPadding(0, 0, 0, px(10.0)) })

        // The songs row's third argument is `Sound.songOnly()`. The microphone and device rows
        // return null while `Sound.dance.on()` is true, and `Sound.figures()` otherwise.
        val mine = SourceRow(a, look, type, Copy.SRC_SONGS,
            Copy.SRC_SONGS_SAYS,
            { Sound.songOnly() })
        // Refreshes right away instead of waiting for a listener callback, so the highlight moves
        // at once.
        mine.setOnClickListener { Listen.choose(a, "songs"); refresh() }

        val mic = SourceRow(a, look, type, Copy.SRC_MIC,
            Copy.SRC_MIC_SAYS,
            { if (Sound.dance.on()) null else Sound.figures() })
        // Passing null lets `pickMic` fall back to the kept microphone or the first one.
        mic.setOnClickListener { pickMic(null) }

        val device = SourceRow(a, look, type, Copy.SRC_DEVICE,
            Copy.SRC_DEVICE_SAYS,
            { if (Sound.dance.on()) null else Sound.figures() })
        device.setOnClickListener { a.askDevice(); refresh() }

        rows += mine; rows += mic; rows += device
        body.addView(mine)
        body.addView(mic)
        // The microphone list is indented 34 dp and sits between the microphone and device rows.
        body.addView(inputsBox, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = px(34.0) })
        body.addView(device)

        stateLine.apply {
            typeface = type.mono400; setTextColor(look.soft); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            // Three minimum lines reserve room, so a short message takes no less height than a
            // three-line one.
            setLineSpacing(0f, 1.5f); setMinLines(3); setPadding(0, px(12.0), 0, px(4.0))
        }
        body.addView(stateLine)

        body.addView(words(Copy.AUDIO_SAYS,
            15f, type.serif, look.text).apply { setPadding(0, px(8.0), 0, px(10.0)) })

        val detail = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, px(4.0), px(10.0), px(4.0))
        }
        // Each piece becomes its own paragraph with 10 dp below it.
        for (piece in Copy.AUDIO_DETAIL) {
            detail.addView(words(piece, 14.5f, type.serif, look.text).apply { setPadding(0, 0, 0, px(10.0)) })
        }
        val disclosure = Ceiling(a, look.ink)
        disclosure.addView(detail)
        // Hidden until the underlined link below is tapped.
        disclosure.visibility = View.GONE
        val more = words(Copy.AUDIO_HOW, 14.5f, type.serif, look.ink).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            isClickable = true; isFocusable = true; setPadding(0, px(4.0), 0, px(6.0))
            setOnClickListener {
                // Each tap flips between VISIBLE and GONE.
                disclosure.visibility = if (disclosure.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        body.addView(more, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        body.addView(disclosure, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Bottom padding is 22 dp plus the bottom system inset, so the content clears the
        // navigation bar. The insets are returned unconsumed.
        sheet.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                px(22.0) + insets.systemWindowInsetBottom)
            insets
        }
        setContentView(sheet)
        // The width fills the screen and the height follows the content, up to the scroll's cap.
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)

        // Swipe the sheet down to dismiss.
        var dragStart = 0f
        // Kept across touch events by the listener closure. Only an ACTION_DOWN on the sheet
        // starts a drag.
        var dragging = false
        // Returning true consumes the gesture, so MOVE and UP keep arriving. With a 600 px sheet
        // the threshold is 168 px: a 200 px drag dismisses, while 100 px animates back over 160
        // ms. `max(0f, …)` stops the sheet from moving up.
        sheet.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dragStart = e.rawY; dragging = true }
                MotionEvent.ACTION_MOVE -> if (dragging) v.translationY = max(0f, e.rawY - dragStart)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging && v.translationY > v.height * 0.28f) dismiss()
                    else v.animate().translationY(0f).setDuration(160).start()
                    dragging = false
                }
            }
            true
        }

        setOnShowListener {
            // The same `listen` instance is added here and removed on dismiss, so removal finds
            // it.
            Listen.listeners.add(listen)
            Sound.listeners.add(listen)
            Listen.watch(a, true)
            refresh()
        }
        setOnDismissListener {
            Listen.listeners.remove(listen)
            Sound.listeners.remove(listen)
            Listen.watch(a, false)
        }
    }

    // Caps the scroll's height at 85 percent of the screen's height.
    private class ScrollBox(private val owner: Drawer, activity: MainActivity) : ScrollView(activity) {
        /**
         * Ignores the parent's height spec and allows at most 85 percent of the screen. A 2400 px
         * screen caps at 2040 px.
         */
        override fun onMeasure(w: Int, h: Int) {
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(
                (owner.a.resources.displayMetrics.heightPixels * 0.85).toInt(),
                MeasureSpec.AT_MOST))
        }
    }

    private fun words(text: CharSequence, sp: Float, face: Typeface, color: Int) =
        TextView(a).apply {
            this.text = text; typeface = face; setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setLineSpacing(0f, 1.4f)
            // A transparent highlight keeps a tapped link from flashing a background colour.
            setLinkTextColor(look.ink); highlightColor = Color.TRANSPARENT
        }

    /**
     * Asks for the given microphone or, when none is given, the one kept in the
     * preferences if it is still connected, else the first one.
     */
    private fun pickMic(input: Listen.Input?) {
        // With no input given, this reads the key stored under "micIn" (default "") and looks for
        // a connected input with that key. Otherwise it takes `first()`, which requires at least
        // one input.
        val chosen = input ?: run {
            val kept = Listen.prefs(a).getString("micIn", "") ?: ""
            Listen.inputs(a).firstOrNull { it.key == kept } ?: Listen.inputs(a).first()
        }
        a.askMic(chosen)
        refresh()
    }

    /**
     * Recomputes the whole sheet from `Listen` and `Sound`. It is called after clicks and by the
     * `listen` callback on the UI thread.
     */
    fun refresh() {
        val source = Listen.source(a)
        val state = Listen.state
        val myDevice = source == "device"
        // Any source other than "mic" or "device" marks the songs row.
        rows[0].chosen = source != "mic" && !myDevice
        rows[1].chosen = source == "mic"
        rows[2].chosen = myDevice

        inputsBox.removeAllViews()
        val prefs = Listen.prefs(a)
        val kept = prefs.getString("micIn", "") ?: ""
        val inputs = Listen.inputs(a)
        // When the stored key isn't connected, the lookups below compare against the empty string
        // instead of the stale key.
        val keptIsHere = inputs.any { it.key == kept }
        // Every connected microphone is a choice.
        for (input in inputs) {
            // An input is highlighted only while the source is "mic".
            val isKept = source == "mic" && input.key == (if (keptIsHere) kept else "")
            inputsBox.addView(InputRow(a, look, type, input.name, isKept).also {
                it.setOnClickListener { pickMic(input) }
            })
        }

        // Falls back to `Copy.MIC_PHONE` when no connected input matches.
        val micName = inputs.firstOrNull { it.key == (if (keptIsHere) kept else "") }?.name
            ?: Copy.MIC_PHONE

        // The first matching branch wins. Refusal comes first, then not listening, then device
        // states, then microphone states. For example, FAILED gives `ST_DEVICE_FAILED` with the
        // device source and `ST_FAILED` otherwise.
        val line = when {
            // The permission was refused; when Android won't ask again, point to the settings.
            !Listen.listens(a) && state == Listen.State.REFUSED ->
                if (Listen.refusedFor == "device") {
                    // When `canAskMic()` is false, the message carries a link to the app's
                    // settings.
                    if (!a.canAskMic())
                        settingsLink(Copy.ST_DEVICE_REFUSED_FOR_GOOD)
                    else Copy.ST_DEVICE_REFUSED
                } else {
                    if (!a.canAskMic())
                        settingsLink(Copy.ST_REFUSED_FOR_GOOD)
                    else Copy.ST_REFUSED
                }
            !Listen.listens(a) ->
                Copy.ST_SONGS
            myDevice && state == Listen.State.SHUT ->
                Copy.ST_SHUT
            myDevice && state == Listen.State.FAILED ->
                Copy.ST_DEVICE_FAILED
            myDevice && state == Listen.State.STARTING ->
                Copy.ST_DEVICE_STARTING
            myDevice && Sound.state().playing ->
                Copy.ST_DEVICE_SONG
            myDevice && Listen.quiet ->
                Copy.ST_DEVICE_QUIET
            myDevice ->
                Copy.ST_DEVICE_ON
            state == Listen.State.SHUT -> Copy.ST_SHUT
            state == Listen.State.FAILED -> Copy.ST_FAILED
            state == Listen.State.STARTING -> Copy.ST_STARTING
            Sound.state().playing ->
                Copy.ST_SONG
            // `{chosen}` takes the name stored under "micName", or "A microphone" when none is
            // stored.
            state == Listen.State.FELL ->
                Copy.ST_FELL
                    .replace("{chosen}", Listen.prefs(a).getString("micName", null) ?: "A microphone")
            else -> {
                // Names such as "This phone’s …" or "A …" read in lower case inside the sentence.
                val shown = if ((micName.startsWith("This ") || micName.startsWith("A ")) && micName.isNotEmpty())
                    // "A USB mic" becomes "a USB mic". Other names keep their case.
                    micName.replaceFirstChar { it.lowercase() } else micName
                "Listening to $shown. The line under it moves with what reaches the pictures."
            }
        }
        // May be a plain String or a Spanned carrying a settings link.
        stateLine.text = line
        // Links in the line are only clickable with a movement method.
        stateLine.movementMethod =
            if (stateLine.text is Spanned) LinkMovementMethod.getInstance() else null
    }

    /** The lead, followed by a link to Android's settings for the app. */
    private fun settingsLink(lead: String): CharSequence {
        // The space separates the lead from the link, and `at` marks where the link text starts.
        val span = SpannableStringBuilder("$lead ")
        val at = span.length
        span.append(Copy.TO_SETTINGS)
        // The span covers only `TO_SETTINGS`, not the period appended after it.
        span.setSpan(object : ClickableSpan() {
            override fun onClick(w: View) { a.toAppSettings() }
            // Draws the link in the accent colour with an underline.
            override fun updateDrawState(ds: TextPaint) { ds.color = look.ink; ds.isUnderlineText = true }
        }, at, span.length, 0)
        span.append(".")
        return span
    }
}
