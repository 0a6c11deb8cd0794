/*
 * Runs the whole app from one activity: onCreate loads the story, restores the walk's Record from
 * the preferences (reloading it when a carried phone's record is taken) and opens either the walk
 * or the first fable page. Each screen function builds a scrolled column and hands it to show,
 * which clears the per-screen state, swaps the root's content and stores a rebuild lambda in
 * screen, so a change of look can redraw whatever is on show. The walk's PrintView is made once
 * and reused, so answers, the held photo and the menu all act on the same walk. Answers write the
 * record back through keep, which also redraws the home-screen widget. The accelerometer feeds
 * tilt and shake into whichever screen set hand or held, and Sound's callbacks add the dancing
 * notes under the songs of the fold on show.
 */
package com.pelvilor.lines

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.math.sqrt

/**
 * The launcher: loads the story, keeps the walk's [Record] in the preferences, and builds each
 * screen (the story, the walk, the held photo, the road passage, the tree, the note and the menu)
 * from the classes that draw it.
 */
class MainActivity : Activity() {
    /**
     * Set in onCreate before any screen is built; the screens read the fable, book, tree, tags and
     * ui strings from it.
     */
    lateinit var story: Story
    val type = Type()
    lateinit var look: Look
    /**
     * The walk's path and its history; answers, the menu's starting over and the tree's cut change
     * it, and keep() writes it under RECORD.
     */
    lateinit var record: Record
    private lateinit var prefs: SharedPreferences
    private lateinit var root: FrameLayout
    private lateinit var mark: MenuMark

    /** The walk, kept across screens so a verdict or a held photo can be gone back to. */
    var walk: PrintView? = null
        /**
         * Only walkView assigns it, so one view, with its card and print state, lives on across
         * screens.
         */
        private set
    /** What the screen on show needs from the sensors and from Sound; null elsewhere. */
    private var hand: Hand? = null
    /**
     * These are set by the owning screen after show() returns, since show() clears them; the
     * sensor listener and the song callbacks test them for null to know which screen is up.
     */
    private var held: HeldView? = null
    private var shakeSays: View? = null
    private var fold: SongFold? = null
    /** Builds the screen on show again, after the look changes. */
    private var screen: () -> Unit = {}

    /**
     * Held across the permission request so onRequestPermissionsResult can choose the source that
     * was asked for.
     */
    private var wanted = "mic"
    private var wantedInput: Listen.Input? = null

    /**
     * A getter, so each use takes the look's current colours after look() has swapped them.
     */
    private val songLook get() = SongLook(look.ink, look.soft, look.text, look.rule, look.ground, type)
    /**
     * Density-independent units to whole pixels, truncated: 48.0 at density 2.75 gives 132.
     */
    private fun px(d: Double) = (d * resources.displayMetrics.density).toInt()

    /** Tilt pushes the tree; a jolt well past gravity shakes the held photo. */
    private val moved = SensorFunctionListener { v ->
        hand?.tilt = -v[0] / SensorManager.GRAVITY_EARTH.toDouble()
        // Only the held-photo screen sets held, so shaking elsewhere only moves the tree's tilt.
        held?.let { h ->
            val jolt = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - SensorManager.GRAVITY_EARTH
            if (jolt > 4) { h.shaken += jolt / 10.0; shakeSays?.visibility = View.VISIBLE }
        }
    }

    /** The first song ever played gets the first note about the dancing under it. */
    private val songs: () -> Unit = {
        val key = Sound.state().key
        val slot = key?.let { fold?.under(it) }
        if (slot != null && Sound.state().playing && !prefs.getBoolean(FIRST, false)) {
            // The flag is stored before the note is drawn, so the note comes once; it also makes
            // the menu show the dancing switch from then on.
            prefs.edit().putBoolean(FIRST, true).apply()
            first(slot, key)
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        story = Story.load(this)
        prefs = Listen.prefs(this)
        // The record's clock gives milliseconds since the epoch as a Double.
        record = Record(story.tree) { System.currentTimeMillis().toDouble() }
        record.load(prefs.getString(RECORD, null))
        // When take reports true the stored record is read again from the same key and a toast
        // tells of it.
        if (CarriedPhone.take(this, prefs, story.tree, RECORD)) {
            record.load(prefs.getString(RECORD, null))
            say(Copy.CARRIED_TREE)
        }
        Print.own = CarriedPhone.own(prefs)
        // The stored look choice defaults to following the phone; Look.of also weighs the
        // configuration.
        look = Look.of(prefs.getString(LOOK, Look.PHONE)!!, resources.configuration)
        root = FrameLayout(this)
        // Made once; show() re-adds it on top of every screen.
        mark = MenuMark(this).apply { setOnClickListener { menu() } }
        setContentView(root)
        // Sound's hooks reach back into this activity: the dance asks the stored dancing choice,
        // the room follows whether a dance is on, and an ended song may earn the pardon.
        Sound.dance.allowed = { dancing() }
        Sound.dance.room = { dancing -> Listen.now(held = dancing) }
        Sound.onEnded = { key, heard, length -> ended(key, heard, length) }
        // Paired with the removal in onDestroy, so Sound's list stops calling this activity once
        // it is gone.
        Sound.listeners.add(songs)
        // The widget's tap sets WALK to open straight on the walk; any other launch starts at the
        // first fable page.
        if (intent.getBooleanExtra(WALK, false)) walk() else story(0)
    }

    override fun onResume() {
        super.onResume()
        // Listening and the accelerometer run only between onResume and onPause, which undoes
        // both.
        Listen.resume(this)
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(moved, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        Listen.stop()
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(moved)
    }

    override fun onDestroy() {
        super.onDestroy()
        Sound.listeners.remove(songs)
    }

    // ── screens ────────────────────────────────────────────────────────

    private fun show(v: View, again: () -> Unit) {
        // screen is replaced first so look() rebuilds this screen; the per-screen fields are then
        // cleared, and each caller sets its own after show() returns, as setting them earlier
        // would be undone here.
        screen = again
        hand = null; held = null; shakeSays = null; fold = null
        (v.parent as? ViewGroup)?.removeView(v)
        root.removeAllViews()
        root.setBackgroundColor(look.ground)
        root.addView(v, FrameLayout.LayoutParams(-1, -1))
        mark.ink = look.ink
        // Added last so the 48 by 48 dp mark draws above the screen, in the top end corner.
        root.addView(mark, FrameLayout.LayoutParams(px(48.0), px(48.0), Gravity.TOP or Gravity.END))
    }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(20.0), px(48.0), px(20.0), px(32.0))
    }

    private fun scroll(col: View) = ScrollView(this).apply { addView(col) }

    private fun words(text: CharSequence, sp: Float = 17f, face: Typeface = type.serif, color: Int = look.text) =
        TextView(this).apply {
            this.text = text; typeface = face; setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setLineSpacing(0f, 1.4f)
            setLinkTextColor(look.ink); setPadding(0, px(6.0), 0, px(10.0))
            // Only spannable text gets LinkMovementMethod, so the URLSpans made by prose() can be
            // tapped.
            if (text is SpannableStringBuilder) movementMethod = LinkMovementMethod.getInstance()
        }

    /**
     * Lays each label and action out, in order, as a row of buttons sized to their content, 10 dp
     * apart and 8 dp down.
     */
    private fun buttons(col: LinearLayout, vararg each: Pair<String, () -> Unit>) =
        col.addView(LinearLayout(this).apply {
            for ((text, act) in each) addView(DanceNotes.setButton(this@MainActivity, songLook, text, act),
                LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(10.0); topMargin = px(8.0) })
        })

    /**
     * Songs.WHERE.getValue throws for a passage it lacks; the callers pass "road", "tree" or
     * "note".
     */
    private fun fold(col: LinearLayout, passage: String) =
        SongFold(this, story, Songs.WHERE.getValue(passage), songLook, ::prose).also { col.addView(it) }

    /** Runs as plain text: emphasis in italics, links that open their address, superscripts raised. */
    fun prose(runs: List<Story.Run>): CharSequence {
        val out = SpannableStringBuilder()
        for (r in runs) {
            // Each span covers exactly its run's text, from the length before appending to the
            // length after; runs ("t", "a ") then ("em", "b") give "a b" with italics on 2 to 3,
            // and kinds other than these three get no span.
            val at = out.length
            out.append(r.text)
            when (r.kind) {
                "em" -> out.setSpan(StyleSpan(Typeface.ITALIC), at, out.length, 0)
                "link" -> out.setSpan(URLSpan(r.href), at, out.length, 0)
                "sup" -> { out.setSpan(SuperscriptSpan(), at, out.length, 0); out.setSpan(RelativeSizeSpan(0.7f), at, out.length, 0) }
            }
        }
        return out
    }

    /** Fable page [i]: its picture in the glass, its words, and the way on. */
    fun story(i: Int) {
        // i must lie within the fable, and Copy.FABLE_LINES is indexed by the same i.
        val n = story.fable.size
        val glass = GlassView(this, Print(story.book, stillOf(this)), type)
        glass.print.songFn = { Sound.figures() }
        glass.paper = look.paper
        val fable = story.fable[i]
        val text = when (fable) { is Story.Fable.P -> fable.text; is Story.Fable.Q -> fable.text }
        val (lines, broken) = Copy.FABLE_LINES[i]
        // pageCount is given the page's one-based number.
        val count = Copy.pageCount(i + 1, n)
        glass.tell(text, lines, broken, count)
        // The layout listener is handed the same text, lines, break and count that tell() just
        // got.
        glass.addOnLayoutChangeListener(MainActivityLayoutListener(glass, text, lines, broken, count))
        val col = column()
        col.addView(glass)
        // A quote (Q) is shown in curly quotes and in italic; a paragraph (P) as it stands.
        col.addView(words(if (fable is Story.Fable.Q) "\u201C$text\u201D" else text).apply {
            if (fable is Story.Fable.Q) setTypeface(typeface, Typeface.ITALIC)
        })
        val ways = ArrayList<Pair<String, () -> Unit>>()
        // The first page gets Walk on and Skip; a middle page gets Back, Walk on and Skip; the
        // last page, i = n - 1, gets Back and On to the road.
        if (i > 0) ways += Copy.BACK to { story(i - 1) }
        ways += if (i < n - 1) Copy.WALK_ON to { story(i + 1) } else Copy.ON_TO_ROAD to { walk() }
        if (i < n - 1) ways += Copy.SKIP to { walk() }
        buttons(col, *ways.toTypedArray())
        show(scroll(col)) { story(i) }
    }

    /** The walk's view, made once, at the stored print size, resuming the stored walk. */
    private fun walkView(): PrintView = walk ?: PrintView(this, story.book, type).also { p ->
        p.step = prefs.getInt(SIZE, p.step)
        p.reserveTop = 40.0
        p.print.songFn = { Sound.figures() }
        p.onAnswer = { answered(p, it) }
        p.onSwipe = { tree() }
        // The walk resumes from the stored path record.cur.
        p.begin(record.cur)
        walk = p
    }

    fun walk() {
        val p = walkView()
        // Colours are set on each visit since the view outlives a change of look.
        p.paper = look.paper; p.ground = look.ground
        show(p) { walk() }
    }

    private fun answered(p: PrintView, then: Print.Then) {
        val cur = p.print.cur
        // n counts only answers that lengthen the path: going from "ab" to "abc" adds one, while a
        // shorter path after starting again adds none.
        if (cur.length > record.cur.length) record.n++
        // A walk started over keeps its old path among the paths.
        if (then == Print.Then.AGAIN) record.tidy()
        // The path is stored through keep() before the outcome is acted on, so every branch below
        // starts from a saved record.
        record.cur = cur
        keep()
        when (then) {
            // The flash shows first; the held photo follows 650 ms later.
            Print.Then.SHUTTER -> { p.flash(); p.postDelayed({ photo(p) }, 650) }
            Print.Then.KEEP -> {
                // A null from make or from save both end in the UNSAVED toast.
                val uri = Shot.make(p, p.clockFn())?.let { Shot.save(this, it, Shot.name(cur)) }
                say(if (uri != null) Copy.SAVED else Copy.UNSAVED)
            }
            Print.Then.NOTE -> note()
            else -> if (cur.isNotEmpty() && !prefs.getBoolean(ROAD, false)) {
                prefs.edit().putBoolean(ROAD, true).apply()
                road()
            }
        }
    }

    /** Stores the record and tells the widget. */
    private fun keep() {
        prefs.edit().putString(RECORD, record.write()).apply()
        TreeWidget.update(this)
    }

    /** The walk begins again from the first fork, at the stored print size. */
    private fun restart() {
        keep()
        // A view already laid out (width above 0) starts again at once; one not yet measured is
        // given begin() with no path.
        walk?.let { if (it.width > 0) it.again() else it.begin() }
    }

    /** The held photo of the walk's card, its veil clearing; shaking only seems to help. */
    private fun photo(p: PrintView) {
        // Without a card or a bitmap no screen is shown and the walk stays.
        val c = p.card ?: return
        val bmp = Shot.make(p, p.clockFn()) ?: return
        // s turns card units into shot pixels: with Shot.WIDTH 1200 and a card 300 wide, s = 4, so
        // a pad of 12 becomes 48 px.
        val s = Shot.WIDTH / c.w
        val h = HeldView(this, bmp, (c.pad * s).toFloat(), (c.glass * s).toFloat(), (c.glassX * s).toFloat())
        h.ground = look.ground; h.paper = look.paper
        val col = column()
        col.addView(h)
        // Hidden until the sensor listener sees the first hard jolt.
        val shake = words(Copy.SHAKE, 15f, color = look.soft).apply { visibility = View.GONE }
        col.addView(shake)
        buttons(col, Copy.SHARE to { share(bmp, p.print.cur) }, Copy.BACK_TO_WALK to { walk() })
        show(scroll(col)) { photo(p) }
        held = h; shakeSays = shake
    }

    private fun share(bmp: Bitmap, path: String) {
        // A failed save toasts and stops; otherwise the PNG goes to the chooser with read access
        // granted on its URI.
        val uri = Shot.save(this, bmp, Shot.name(path)) ?: return say(Copy.UNSAVED)
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, Copy.SEND))
    }

    /** Shown once, after the first answer ever. */
    private fun road() {
        val col = column()
        col.addView(words(Copy.ROAD))
        buttons(col, Copy.WALK_ON to { walk() })
        col.addView(words(story.howTitle, 20f))
        col.addView(words(prose(story.how)))
        val f = fold(col, "road")
        show(scroll(col)) { road() }
        fold = f
    }

    fun tree(cut: Boolean = false) {
        // A fresh Hand per tree screen, put in hand after show(), so tilt reaches it only while
        // the tree is on show.
        val h = Hand(story.tree, stillOf(this), 0.0)
        val view = TreeView(this, h, story.tags).apply {
            paths = record.drawn(); at = record.cur; ink = look.ink
        }
        val col = column()
        col.addView(view)
        // The figure from real() is written with three decimals by Js.fixed.
        val real = Js.fixed(story.tree.real(view.paths, story.tags), 3)
        col.addView(words(story.ui.getValue("real").replace("{real}", real) +
            (if (cut) Copy.REAL_CUT else Copy.REAL_SAY) + "\u266B" + Copy.REAL_AFTER))
        // Cut empties the record, stores it and restarts the walk, then draws the tree again with
        // the cut wording.
        buttons(col, story.ui.getValue("cut") to { record.fresh(); restart(); tree(true) },
            Copy.BACK_TO_WALK to { walk() })
        val f = fold(col, "tree")
        show(scroll(col)) { tree(cut) }
        hand = h; fold = f
    }

    fun note() {
        val col = column()
        col.addView(words(story.noteTitle, 20f))
        for ((p, runs) in story.note.withIndex()) {
            // Copy.note is told how to read a run's text (only plain "t" runs) and how to make a
            // plain run from a string.
            col.addView(words(prose(Copy.note(p, runs, { if (it.kind == "t") it.text else null },
                { Story.Run("t", it) }))))
        }
        col.addView(words(Copy.NOT_ADVICE, 15f, color = look.soft))
        val f = fold(col, "note")
        show(scroll(col)) { note() }
        fold = f
    }

    /** The screens, starting over, the dancing switch, print size, the look and your own audio. */
    fun menu(back: () -> Unit = screen) {
        // back defaults to the screen on show when the menu opened; rebuilding passes the same
        // back along, so it never becomes the menu itself.
        val col = column()
        fun item(text: String, go: () -> Unit) =
            col.addView(words(text, 18f, color = look.ink).apply { setOnClickListener { go() } })
        item(Copy.STORY) { story(0) }
        item(story.ui.getValue("walk")) { walk() }
        item(Copy.TO_TREE) { tree() }
        item(story.noteTitle) { note() }
        // Starting over keeps the old path among the paths through tidy, empties the current one,
        // stores it and restarts the walk before showing it.
        item(Copy.OVER) { record.tidy(); record.cur = ""; restart(); walk() }
        if (prefs.getBoolean(FIRST, false)) col.addView(LinearLayout(this).also { switch(it) })

        col.addView(words(Copy.SIZE, 15f, type.mono400, look.soft))
        // walkView makes the walk if needed, so sizes can be measured even before the walk was
        // first shown.
        val p = walkView()
        val chosen = prefs.getInt(SIZE, p.step)
        // A step is offered only when a card fits the root's current width and height at that
        // step.
        val offered = BooleanArray(Fit.STEPS.size) { p.cardFor(it, root.width, root.height) != null }
        col.addView(SizeSteps(this, type, chosen, Fit.start(resources.configuration.fontScale), offered) {
            prefs.edit().putInt(SIZE, it).apply()
            // The card keeps its size for the walk under way; the next one takes this step.
            p.step = it
            // The menu is rebuilt so the chosen step and the notes under it show the new size.
            menu(back)
        }.apply { ink = look.ink; soft = look.soft })
        // TOO_LARGE shows when any step failed to fit.
        if (offered.any { !it }) col.addView(words(Copy.TOO_LARGE, 13f, type.mono400, look.soft).apply { gravity = Gravity.END })
        col.addView(words(Copy.SIZE_SAYS, 15f, color = look.soft))
        // If the chosen step's card fits and needs scrolling either way, that is said too.
        if (p.cardFor(chosen, root.width, root.height)?.scroll?.let { it != Fit.Scroll.NONE } == true)
            col.addView(words(Copy.SCROLLS, 15f, color = look.soft))

        item(Copy.BRIGHTLY) { look(Look.BRIGHT) }
        item(Copy.DARKLY) { look(Look.DARK) }
        item(Copy.YOUR_PHONE) { look(Look.PHONE) }
        item(Copy.AUDIO_OPEN) { Drawer(this, look, type).show() }
        item(Copy.BACK) { back() }
        show(scroll(col)) { menu(back) }
    }

    /**
     * Stores the choice, builds the look from it and redraws the screen on show through screen.
     */
    private fun look(choice: String) {
        prefs.edit().putString(LOOK, choice).apply()
        look = Look.of(choice, resources.configuration)
        screen()
    }

    // ── dancing ────────────────────────────────────────────────────────

    private fun dancing() = prefs.getString("dance", null) != "off"

    /**
     * A missing "dance" value counts as on; only "off" turns the dancing off.
     */
    private fun dance(on: Boolean) {
        prefs.edit().putString("dance", if (on) "on" else "off").apply()
        Listen.danceChanged(this)
    }

    /** Flips the dancing; switched off, the ban shows in the same slot. */
    private fun flip(slot: ViewGroup, again: () -> Unit) {
        // The slot is rebuilt first, then, when dancing went off, the ban is added below it; the
        // ban's buttons turn dancing back on and redraw, remove only the ban, or open Copy.FILM.
        val on = !dancing()
        dance(on)
        again()
        if (!on) {
            // lateinit lets the ban's dismiss lambda refer to the card it belongs to.
            lateinit var card: View
            card = DanceNotes.ban(this, { dance(true); again() }, { slot.removeView(card) },
                { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Copy.FILM))) }, songLook)
            slot.addView(card)
        }
    }

    private fun first(slot: ViewGroup, key: String) {
        // The note's switch flips the dancing and redraws this same note in the same slot.
        slot.removeAllViews()
        slot.addView(DanceNotes.first(this, songLook, dancing(), Songs.dancesWhere(key),
            { flip(slot) { first(slot, key) } }, { Drawer(this, look, type).show() }))
    }

    private fun switch(slot: LinearLayout) {
        slot.removeAllViews()
        slot.orientation = LinearLayout.VERTICAL
        // The menu's switch row; a flip redraws only the row.
        slot.addView(DanceNotes.switchRow(this, songLook, dancing(), { flip(slot) { switch(slot) } }, null))
    }

    /** A whole song heard with the dancing off earns the pardon under it. */
    private fun ended(key: String, heard: Double, length: Double) {
        // A pardon needs a fold on show holding this song, dancing off, and no more than a second
        // left unheard: 3.2 of 4.0 earns it, 2.9 of 4.0 does not.
        val slot = fold?.under(key) ?: return
        if (dancing() || heard < length - 1) return
        lateinit var card: View
        card = DanceNotes.pardon(this, songLook, { dance(true); slot.removeView(card) }, { slot.removeView(card) })
        slot.addView(card)
    }

    // ── your own audio, for the Drawer ─────────────────────────────────

    fun askMic(input: Listen.Input) = ask("mic", input)

    fun askDevice() = ask("device", null)

    private fun ask(src: String, input: Listen.Input?) {
        // With the grant already held the source is chosen at once; otherwise the wanted source is
        // remembered and ASKED stored for canAskMic before the system request.
        if (Listen.granted(this)) { Listen.choose(this, src, input); return }
        wanted = src; wantedInput = input
        prefs.edit().putBoolean(ASKED, true).apply()
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MIC)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        if (code != MIC) return
        // Only a granted first result counts; an empty result array falls to refused.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) Listen.choose(this, wanted, wantedInput)
        else Listen.refused(this, wanted)
    }

    /** False once Android will no longer ask: asked before, and no rationale to show. */
    fun canAskMic(): Boolean =
        !prefs.getBoolean(ASKED, false) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)

    fun toAppSettings() = startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null)))

    private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        /** The preference keys: the record, the look, the print size and what has been shown. */
        const val RECORD = "record"
        const val LOOK = "look"
        const val SIZE = "size"
        // ROAD and FIRST make the road passage and the first dancing note show once each.
        const val ROAD = "road-shown"
        const val FIRST = "first-note"
        const val ASKED = "asked-mic"
        /** An intent extra: open on the walk. */
        const val WALK = "walk"
        // The request code that onRequestPermissionsResult answers to.
        private const val MIC = 1
    }
}
