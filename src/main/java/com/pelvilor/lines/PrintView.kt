package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a [Print] onto a card fitted to the view, and turns taps on the
 * card's two buttons into choices.
 */
class PrintView(context: Context, val story: Print.Book, val type: Type) : View(context) {

    /** Animations are off on the phone. */
    val still = stillOf(context)
    val dp = resources.displayMetrics.density
    private val t0 = SystemClock.uptimeMillis()
    /**
     * Milliseconds since this view was made. It can be replaced, and it drives frames and the
     * flash.
     */
    var clockFn: () -> Double = { (SystemClock.uptimeMillis() - t0).toDouble() }
    private fun clock(): Double = clockFn()
    val print = Print(story, still)

    /** The story steps down one size at a time until the card fits. */
    var step = Fit.start(resources.configuration.fontScale)
    var chooser: (Char) -> Print.Then = { print.choose(it) }
    var ground = GROUND
    val painter = Painter(type, still, dp)
    var paper: Paper = Paper.BRIGHT
        set(v) {
            field = v
            painter.paper = v
            invalidate()
        }
    /**
     * Far in the past, so no flash shows before flash() is called.
     */
    private var flashAt = -1e9
    private var shownSay = ""

    var onAnswer: ((Print.Then) -> Unit)? = null
    var onSwipe: ((Int) -> Unit)? = null

    /** Insets the OS takes from the window: status bar above, nav bar below. */
    private var barTop = 0
    private var barBottom = 0

    /** Room in dp the host keeps free above and below the card. */
    var reserveTop = 0.0
    var reserveBottom = 0.0

    /** Height in dp left for the card once the bars, a 14dp margin on each
     *  side and the reserves are taken off. */
    private fun roomH(): Double = (height - barTop - barBottom) / dp - Fit.MARGIN * 2 - reserveTop - reserveBottom

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sys = insets.getInsets(WindowInsets.Type.systemBars())
            barTop = sys.top
            barBottom = sys.bottom
        } else {
            barTop = insets.systemWindowInsetTop
            barBottom = insets.systemWindowInsetBottom
        }
        return insets
    }

    var card: Fit.Card? = null
        private set

    /** When the walk began, for the clock in the corners; 0 while not walking. */
    private var walkStart = 0L

    /** The path to start once the view has a size. */
    private var pending: String? = null

    fun begin(path: String = "") {
        // With no size yet the card cannot be fitted, so the path waits for onSizeChanged.
        if (width == 0 || height == 0) { pending = path; return }
        pending = null
        size()
        print.start(path)
        laid()
        invalidate()
    }

    fun again() {
        walkStart = 0L
        size()
        print.again()
        laid()
        invalidate()
    }

    /** Refits the card and shows the current state again. */
    fun renew() {
        walkStart = 0L
        // The current path is kept so the state comes back once a size arrives.
        if (width == 0 || height == 0) { pending = print.cur; return }
        size()
        print.show()
        laid()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Only a positive size replays the waiting path. begin clears it, so it runs once.
        pending?.let { if (w > 0 && h > 0) begin(it) }
    }

    /** Picks the largest card, from [step] down, that fits the room; failing
     *  that, the smallest one with no height limit. */
    private fun size() {
        val w = width / dp
        val h = roomH()
        var k = step
        var c: Fit.Card? = null
        // Walks down from step to 0 and keeps the first card that fits the room.
        while (k >= 0 && c == null) {
            c = Fit.card(w.toDouble(), h, k)
            if (c == null) k--
        }
        // If nothing fits, step 0 is fitted with a height of 1e6, which is effectively no height
        // limit.
        c = c ?: Fit.card(w.toDouble(), 1e6, 0)
        card = c
        // The glass is square, so both view sizes are the same.
        print.viewW = c!!.glass; print.viewH = c.glass
    }

    private var aLayout: StaticLayout? = null
    private var bLayout: StaticLayout? = null
    private var sayLayout: StaticLayout? = null

    private var sayStr = ""
    private var sayNum: IntRange? = null
    private var sayK = 1f
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Centres the card in the room. For example, a room of 600dp and a card of 500dp put it 50dp
     * below the top reserve.
     */
    private fun top(c: Fit.Card): Double = barTop / dp + Fit.MARGIN + reserveTop + (roomH() - c.h) / 2

    /** Top of the card in dp, for anything layered over it. */
    fun cardTop(): Double = card?.let { top(it) } ?: 0.0

    /** The card the fit would give at [step] for a view of [wPx] by [hPx] pixels. */
    fun cardFor(step: Int, wPx: Int = width, hPx: Int = height): Fit.Card? =
        Fit.card(wPx.toDouble() / dp, (hPx - barTop - barBottom) / dp - Fit.MARGIN * 2 - reserveTop - reserveBottom, step)

    /** Height in dp taken by the system bars. */
    val bars: Float get() = (barTop + barBottom) / dp

    private var scroll = 0f
    private var inSay = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f

    /** How far the story text can scroll, in pixels. */
    private fun scrollMax(c: Fit.Card): Float = sayLayout?.let {
        // Overflow is the first baseline offset plus 1.45 pitches per line minus the visible
        // height, in pixels. For example, type 19 with 10 lines gives 13.6 + 275.5 = 289.1dp; with
        // sayH 200 that leaves 89.1dp times dp. Never negative.
        max(0f, ((c.type * Fit.SAY_TOP + it.lineCount * Fit.SAY_LH * c.type - c.sayH) * dp).toFloat())
    } ?: 0f

    private fun laid() {
        val c = card ?: return
        val size = (c.type * dp).toFloat()
        val twoSize = (c.two * dp).toFloat()
        val sayPx = c.sayPx(dp.toDouble())
        sayStr = print.say
        scroll = 0f
        val line = type.say(size)
        sayLayout = type.sayLayout(sayStr, line, sayPx)
        sayNum = Fit.number(sayStr)
        sayK = type.numberScale(sayStr, line, sayPx)
        val twoPx = c.twoPx(dp.toDouble())
        aLayout = type.twoLayout(print.labelA.text, type.two(twoSize), twoPx)
        bLayout = type.twoLayout(print.labelB.text, type.two(twoSize), twoPx)
        // Remembered so onDraw can tell when print.say has changed since this layout.
        shownSay = print.say
    }

    /** Down starts a drag over scrollable text, a wide horizontal move is a
     *  swipe, and a tap on the lower or upper half of the button row picks
     *  'a' or 'b'. */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val c = card ?: return false
        val spare = width / dp - c.w
        val top = top(c)
        val x = e.x / dp - spare / 2
        val y = e.y / dp - top
        // Y of the hairline above the buttons, in card dp. It must match the hair value computed
        // in drawWords.
        val rule = c.h - c.twoH - c.pad * Fit.FOOT
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = e.y
                lastY = e.y
                downX = e.x
                dragging = false
                // A drag can only start between the glass bottom and the rule, and only when the
                // text overflows.
                inSay = y > c.pad + c.glass && y < rule && scrollMax(c) > 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // The finger must first move more than 8dp vertically; after that every move
                // scrolls.
                if (inSay && (dragging || abs(e.y - downY) > 8 * dp)) {
                    dragging = true
                    // Scroll runs against the finger and stays within 0..scrollMax. lastY is
                    // updated on each move, so each step adds only the latest delta.
                    scroll = (scroll - (e.y - lastY)).coerceIn(0f, scrollMax(c))
                    lastY = e.y
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Lifting after a drag never counts as a choice or a swipe.
                if (dragging) return true
                val dx = e.x - downX
                val dy = e.y - downY
                // A swipe needs over 64dp of horizontal travel and more than twice the vertical
                // travel. Leftward reports -1.
                if (abs(dx) > 64 * dp && abs(dx) > 2 * abs(dy)) {
                    onSwipe?.invoke(if (dx < 0f) -1 else 1)
                    return true
                }
                // Taps outside the button row choose nothing. The down was already taken, so the
                // views behind don't get them either.
                if (y < rule || y > c.h || x < c.pad || x > c.w - c.pad) return false
                // Stacked buttons give 'a' above the middle line (y < rule + twoH/2); side by
                // side, the left half gives 'a'.
                val isA = if (c.stacked) y < rule + c.twoH / 2 else x < c.w / 2
                // The walk clock starts at the first choice made in the walk phase.
                if (walkStart == 0L && print.phase == "walk") walkStart = SystemClock.uptimeMillis()
                val then = chooser(if (isA) 'a' else 'b')
                // AGAIN refits the card before showing the state again. NONE with an empty path
                // stops the corner clock.
                if (then == Print.Then.AGAIN) {
                    walkStart = 0L
                    size()
                    print.show()
                } else if (then == Print.Then.NONE && print.cur.isEmpty()) {
                    walkStart = 0L
                }
                // A choice changes the words and labels, so they are laid out again before the
                // host hears of it.
                laid()
                onAnswer?.invoke(then)
                invalidate()
            }
            else -> return false
        }
        return true
    }

    override fun onDraw(cv: Canvas) {
        val c = card ?: return
        val t = clock()
        print.frame(t)
        // frame() can change the story text, so the layout is rebuilt whenever it differs from the
        // last one laid.
        if (print.say != shownSay) laid()
        cv.drawColor(ground)
        cv.save()
        // Everything after this is in dp units.
        cv.scale(dp, dp)
        cv.translate(((width / dp - c.w) / 2).toFloat(), top(c).toFloat())
        painter.drawCard(cv, c.w, c.h)
        cv.save()
        cv.translate(((c.w - c.glass) / 2).toFloat(), c.pad.toFloat())
        painter.drawGlass(cv, print, c.glass, t, corners())
        drawFlash(cv, c, t)
        cv.restore()
        drawWords(cv, c, t)
        cv.restore()
        // with animations off, stop redrawing once every item is shown
        if (still && print.items.all { it.shownAt != null }) return
        postInvalidateOnAnimation()
    }

    private fun drawWords(cv: Canvas, c: Fit.Card, t: Double) {
        val say = sayLayout ?: return
        val line = say.paint
        line.color = paper.text
        val lead = (c.type * Fit.SAY_LH * dp).toFloat()
        val read = line.fontMetrics
        // centres each line's glyph box in its pitch
        val off = (lead - (read.descent - read.ascent)) / 2
        val sayTop = ((c.pad + c.glass) * dp).toFloat()
        val sayBot = sayTop + (c.sayH * dp).toFloat()
        // The card or the text may have changed since the last scroll, so scroll is clamped again.
        val max = scrollMax(c).also { scroll = scroll.coerceIn(0f, it) }
        val left = ((c.pad + c.type * Fit.SAY_SIDE) * dp).toFloat()
        var y = (c.type * Fit.SAY_TOP * dp).toFloat() + sayTop - scroll
        cv.save()
        // Layouts are measured in pixels, so the dp scale is undone for the text.
        cv.scale(1f / dp, 1f / dp)
        cv.clipRect(0f, sayTop, (c.w * dp).toFloat(), sayBot)
        var i = 0
        while (i < say.lineCount) {
            val ny = y + lead
            // Only lines that overlap the visible band are drawn.
            if (ny > sayTop && y < sayBot) {
                val a = say.getLineStart(i)
                val b = trimmed(sayStr, a, say.getLineEnd(i))
                line(cv, line, a, b, left, y + off - read.ascent)
            }
            y = ny; i++
        }
        if (max > 0f) {
            // fades at the clipped edges
            val fadeH = lead * 1.2f
            val tone = paper.fade
            val clear = alpha(tone, 0.0)
            if (scroll < max) {
                fill.shader = LinearGradient(0f, sayBot - fadeH, 0f, sayBot, clear, tone, Shader.TileMode.CLAMP)
                cv.drawRect(0f, sayBot - fadeH, (c.w * dp).toFloat(), sayBot, fill)
            }
            if (scroll > 0f) {
                fill.shader = LinearGradient(0f, sayTop, 0f, sayTop + fadeH * 0.6f, tone, clear, Shader.TileMode.CLAMP)
                cv.drawRect(0f, sayTop, (c.w * dp).toFloat(), sayTop + fadeH * 0.6f, fill)
            }
            fill.shader = null
            // scroll thumb beside the words
            val trackH = (sayBot - sayTop) - 8 * dp
            // The thumb's share of the track is visible/(visible + overflow), with a 24dp minimum.
            // For example, 400px visible, 400px overflow and a 392px track give 196px.
            val thumbH = max(24 * dp, trackH * (sayBot - sayTop) / ((sayBot - sayTop) + max))
            val thumbY = sayTop + 4 * dp + (trackH - thumbH) * (scroll / max)
            val barX = ((c.w - c.pad * 0.5) * dp).toFloat()
            pen.color = alpha(paper.ink, 0.55)
            pen.strokeWidth = 2f * dp
            cv.drawLine(barX, thumbY, barX, thumbY + thumbH, pen)
        }
        cv.restore()

        val hair = (c.h - c.twoH - c.pad * Fit.FOOT).toFloat()
        // Inside the dp scale this is one pixel wide.
        pen.strokeWidth = 1f / dp
        // the rule above the buttons
        pen.color = paper.rule
        cv.drawLine(c.pad.toFloat(), hair, (c.w - c.pad).toFloat(), hair, pen)
        pen.color = paper.ruleMid
        if (c.stacked) {
            val mid = hair + (c.twoH / 2).toFloat()
            cv.drawLine(c.pad.toFloat(), mid, (c.w - c.pad).toFloat(), mid, pen)
            button(cv, c, print.labelA, aLayout, c.pad.toDouble(), hair.toDouble())
            button(cv, c, print.labelB, bLayout, c.pad.toDouble(), hair + c.twoH / 2.0)
        } else {
            cv.drawLine((c.w / 2).toFloat(), hair, (c.w / 2).toFloat(), hair + c.twoH.toFloat(), pen)
            button(cv, c, print.labelA, aLayout, c.pad.toDouble(), hair.toDouble())
            button(cv, c, print.labelB, bLayout, c.w / 2.0, hair.toDouble())
        }
    }

    /** The corner marks for the glass; path, clock and ways only once the
     *  whole shape is shown. */
    fun corners(): Painter.Corners =
        if (print.wholeShown) Painter.Corners(print.roFork(), print.roPath(),
            print.roClock(if (walkStart != 0L) (SystemClock.uptimeMillis() - walkStart) / 1000 else 0L),
            print.roWays())
        else Painter.Corners(print.roFork(), null, null, null)

    /** Flashes the glass white, unless animations are off. */
    fun flash() {
        if (still) return
        flashAt = clock()
    }

    private fun drawFlash(cv: Canvas, c: Fit.Card, t: Double) {
        // The flash lasts 650ms. Outside that window nothing is drawn.
        val a = (t - flashAt) / 650
        if (a < 0 || a >= 1) return
        // Alpha eases from 0.85 down to 0.
        fill.color = alpha(Color.WHITE, 0.85 * (1 - ease(a)))
        cv.drawRect(0f, 0f, c.glass.toFloat(), c.glass.toFloat(), fill)
    }

    /** One answer button: its pictures in a row, then its words centred below. */
    private fun button(cv: Canvas, c: Fit.Card, tap: Print.Label, layout: StaticLayout?, l: Double, y: Double) {
        layout ?: return
        val s = c.two
        val lead = s * Fit.TWO_LH
        val box = s * Fit.BI                            // a picture: twice the word's step
        val mark = s * 0.42424242424242425              // between pictures
        val sign = s * Fit.BI_GAP                       // pictures to words
        val count = tap.pics.size
        val cue = (if (count > 0) box + sign else 0.0) +
            layout.lineCount * lead
        // Pictures and words are centred together inside the button height.
        val top = (c.buttonH - cue) / 2
        var baseline = y + top
        if (count > 0) {
            val span = count * box + (count - 1) * mark
            var px = l + (c.buttonW - span) / 2
            tap.pics.forEachIndexed { k, noun ->
                cv.save()
                cv.translate(px.toFloat(), baseline.toFloat())
                // Pictures are drawn on a 24-unit grid scaled to fill the box.
                val unit = (box / 24).toFloat()
                cv.scale(unit, unit)
                painter.drawParts(cv, print, noun, paper.ink, 1.0, null, -(k * 0.43 % 3.0), true, clock())
                cv.restore()
                px += box + mark
            }
            baseline += box + sign
        }
        val label = layout.paint
        label.color = paper.ink
        val text = layout.text
        var ty = (baseline * dp).toFloat()
        val leadPx = (dp * lead).toFloat()
        val font = label.fontMetrics
        val dx = (leadPx - (font.descent - font.ascent)) / 2
        cv.save(); cv.scale(1f / dp, 1f / dp)
        repeat(layout.lineCount) { i ->
            val a = layout.getLineStart(i)
            val b = trimmed(text, a, layout.getLineEnd(i))
            val runW = label.measureText(text, a, b)
            cv.drawText(text, a, b, (dp * (l + c.buttonW / 2)).toFloat() - runW / 2, ty + dx - font.ascent, label)
            ty += leadPx
        }
        cv.restore()
    }

    /** End of the line without its trailing spaces and newlines. */
    private fun trimmed(s: CharSequence, a: Int, b: Int): Int {
        var e = b
        while (e > a && (s[e - 1] == ' ' || s[e - 1] == '\n')) e--
        return e
    }

    /** Draw one line of the story, the number in it scaled by [sayK]. */
    private fun line(cv: Canvas, tp: TextPaint, a: Int, e: Int, x: Float, baseline: Float) {
        val n = sayNum
        // A number range is inclusive, so a line that ends at or before its first character, or
        // starts after its last, is drawn plainly.
        if (sayK >= 1f || n == null || n.first >= e || n.last < a) {
            cv.drawText(sayStr, a, e, x, baseline, tp); return
        }
        val c0 = max(a, n.first); val c1 = min(e, n.last + 1)
        // text before the number
        val before = if (c0 > a) tp.measureText(sayStr, a, c0) else 0f
        if (c0 > a) cv.drawText(sayStr, a, c0, x, baseline, tp)
        val s0 = tp.textSize
        // The paint is shared by all lines, so its size is put back after the number.
        tp.textSize = s0 * sayK
        cv.drawText(sayStr, c0, c1, x + before, baseline, tp)
        val after = x + before + tp.measureText(sayStr, c0, c1)
        tp.textSize = s0
        // text after the number
        if (e > c1) cv.drawText(sayStr, c1, e, after, baseline, tp)
    }
    companion object {
        val INK = Paper.BRIGHT.ink; val GREY = Paper.BRIGHT.grey; val GROUND = Paper.BRIGHT.ground
        /**
         * Scales the colour's own alpha, with the factor clamped to 0..1.
         */
        fun alpha(c: Int, a: Double): Int = Color.argb(
            (Color.alpha(c) * a.coerceIn(0.0, 1.0)).toInt(), Color.red(c), Color.green(c), Color.blue(c)
        )

        /** Ease curve for the flash. */
        fun ease(p: Double): Double = Motion.bezier(0.25, 0.1, 0.25, 1.0, p)

    }
}
