/*
 * Runs a branching walk of taps and draws each step as a picture. Print keeps the path of 'a' and
 * 'b' taps in `cur` and the walk's phase. choose() moves the walk on, and show() then rebuilds the
 * title, the two labels and the picture through compose(), which sets the items, the past icons
 * and the line box. frame(at) runs the queued work. DRAW queues itself again each time, so
 * drawNow() runs field() and place() at most once every 33 ms, sharing `box`, `W`, `H`,
 * `frameNow`, `earned` and `wild`. start() or tell() has to run before frames do anything, and
 * viewW and viewH should be set before a compose.
 */
package com.pelvilor.lines

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Walks the book's forks, composes each step's picture as rows of icons inside a line box,
 * and animates the lines, the icons and the backdrop field frame by frame.
 */
class Print(
    val book: Book,
    val still: Boolean = false,
    val now: () -> Double = { System.currentTimeMillis().toDouble() },
) {
    /** Everything the print reads from: the written forks, the end lines, the after-walk words and the tree. */
    class Book(
        val nodes: Map<String, Fork>,
        val ends: Map<String, String>,
        val after: Map<String, String>,
        val readings: Map<String, Pair<String, String>>,
        val tags: String,
        val road: Road,
        val tree: Tree,
    )

    /** A written fork: the ask, the two answers, and the icons it names (null when it names none). */
    class Fork(
        val t: String,
        val a: String,
        val b: String,
        val i: List<String>?,
    )

    val road: Road = book.road
    val tree: Tree = book.tree

    // Forks in a full walk; at this depth the walk asks for the verdict.
    val DEPTH = tree.DEPTH
    val TAGS = book.tags

    // ── state ──────────────────────────────────────────────────────────
    var cur = ""
    // Goes from "walk" to "ask" when `cur` reaches DEPTH, then to "done" after the verdict tap;
    // show() also forces "ask" whenever the walk branch does not apply.
    var phase = "walk"        // walk | ask | done
    var say = ""
    // Both labels start as empty text without icons until the first show().
    var labelA = label("", false)
    var labelB = label("", false)
    var mx = 0.0; var my = 0.0   // the centre of the line box
    var linesRot = 0.0
    var linesTx = 0.0; var linesTy = 0.0

    // Built here from the empty path, then rebuilt by show(), start() and tell(); place() reads it
    // for lines and broken lines.
    var frameNow: Tree.Frame = tree.frame(cur, TAGS)
    var earned: Backdrop.Plan = Backdrop.plan(cur.length, tree.tally(cur, TAGS), DEPTH, tree.WRITTEN)
    // -1 never equals a real line count, so the first place() builds the paths; compose() sets -2
    // for the same reason once the box has moved.
    var lastLines = -1      // forces the lines to be rebuilt on the first place()
    var lastBroken = -1
    // Eased toward wildOf(frameNow) by 3.5% on each drawn frame; it scales the wobble, the field
    // clocks and the field's opacity.
    var wild = 0.5
    var tPic = 0.0          // the picture's own clock
    // Set by show(): true whenever the phase was not "walk" when it ran.
    var endedShown = false
        private set
    // Copied from frame.whole only when place() rebuilds the line paths.
    var wholeShown = false
        private set

    // Counts the fork now being asked, so while walking with 3 taps it reads "4 OF DEPTH"; min()
    // holds it at DEPTH once the walk asks for the verdict.
    fun roFork() = "${min(DEPTH, cur.length + (if (phase == "walk" && cur.length < DEPTH) 1 else 0))} OF $DEPTH"

    // The taps so far as L and R. Past nine taps, the newest nine.
    fun letters(path: String) = path.map { if (it == 'a') "L" else "R" }.joinToString(" ")
    // With 11 taps it returns "… " followed by the letters of the last 9 taps only.
    fun roPath(): String {
        if (cur.length <= 9) return letters(cur)
        return "… " + letters(cur.substring(cur.length - 9))
    }
    // Indexed by line and broken counts, so both must stay within 0..4.
    private val COUNT = listOf("no", "one", "two", "three", "four")
    // For 3 lines with 1 broken it gives "three lines, one of them broken"; for 1 broken line,
    // "one line, broken"; for 0 lines, "no lines".
    fun linesSaid(F: Tree.Frame): String {
        val n = COUNT[F.lines]
        val noun = if (F.lines == 1) " line" else " lines"
        val carry = if (F.broken == 0) "" else
            if (F.lines == 1) ", broken"
            else ", ${COUNT[F.broken]} of them broken"
        return n + noun + carry
    }
    // Formats Tree.index of the current path through Js.grouped.
    fun roWays(): String = "MILESTONE ${Js.grouped(Tree.index(cur))}"

    // Seconds as m:ss, zero-padded to two minute digits below ten minutes.
    fun roClock(seconds: Long) = (if (seconds < 600) "0" else "") + "${seconds / 60}:" + (if (seconds % 60 < 10) "0" else "") + "${seconds % 60}"

    // Clears the path and the verdict, so show() takes the walk branch and composes the first fork
    // again.
    fun again() {
        cur = ""; phase = "walk"; verdict = null
        show()
    }

    // ok holds frame.whole at the verdict; pressed is true when the first answer was tapped.
    class Verdict(val ok: Boolean, val pressed: Boolean, val text: String)

    /** What the caller has to do after a tap. */
    enum class Then {
        /** Nothing beyond redrawing. */
        NONE,
        /** A whole frame was confirmed with the first answer. */
        SHUTTER,
        /** The first answer on a kept verdict. */
        KEEP,
        /** The walk started over. */
        AGAIN,
        /** Any other tap after the verdict. */
        NOTE,
    }

    // pics is empty when the label was built without pictures.
    class Label(val text: String, val pics: List<String>)

    // ── the walk's work ────────────────────────────────────────────────
    fun show() {
        /**
         * A local copy, because show() reads the path several times and may reset phase while it
         * runs.
         */
        val cur = this.cur
        endedShown = phase != "walk"
        val title: String
        /**
         * Walking: the title and answers come from the fork, and its icons come either from the
         * fork's own list or, when it names none (null), from its pic text.
         */
        if (phase == "walk" && cur.length < DEPTH) {
            val node = forkAt(cur)
            title = node.t
            labelA = label(node.a)
            labelB = label(node.b)
            compose(node.i?.map { Icons.Pick(it, 0) }, node.pic)
        } else if (phase == "done") {
            // After the verdict no compose runs, so the picture from the ask step stays. A kept
            // verdict offers keep/again, any other offers again/what, matching how choose() reads
            // 'a' and 'b' in "done".
            val verdict = verdict!!
            title = verdict.text
            labelA = label(if (verdict.ok && verdict.pressed) book.after.getValue("keep") else book.after.getValue("again"), false)
            labelB = label(if (verdict.ok && verdict.pressed) book.after.getValue("again") else book.after.getValue("what"), false)
        } else {
            // Covers a walk that has reached DEPTH as well as "ask", so both show the end line and
            // the press/down answers.
            phase = "ask"
            title = "${endAt(cur)} ${book.after.getValue("ask")}"
            labelA = label(book.after.getValue("press"), false); labelB = label(book.after.getValue("down"), false)
            compose(null, "${road.after(cur)} ${road.close(cur)} ${book.after.getValue("ask")}")
        }

        say = title
        /**
         * Refreshed after every branch so that place() and field() see the counts and plan for the
         * new path.
         */
        frameNow = tree.frame(cur, TAGS)
        earned = Backdrop.plan(cur.length, tree.tally(cur, TAGS), DEPTH, tree.WRITTEN)
    }

    // Written forks come from the book; past them the road generates a milestone.
    fun forkAt(path: String): Node {
        // Paths shorter than road.WRITTEN must exist in book.nodes, and getValue throws otherwise.
        // Longer paths come from the road.
        if (path.length < road.WRITTEN) {
            val value = book.nodes.getValue(path)
            return Node(value.t, value.a, value.b, value.i, value.t)
        }
        // The road is expected to give a fork for every generated path.
        val fork = road.fork(path)!!
        // At exactly road.WRITTEN the title opens with the book's end line and road.BRIDGE, and
        // the pic text drops that line; deeper forks open with road.after().
        val atMilestone = path.length == road.WRITTEN
        val line = if (atMilestone) "${book.ends.getValue(path)} ${road.BRIDGE}" else road.after(path)
        return Node(
            "$line Milestone ${Js.grouped(fork.n)}. ${fork.t}",
            fork.a,
            fork.b,
            null,
            (if (atMilestone) "" else "$line ") + "Milestone. ${fork.t}",
        )
    }
    // Needs a path at least road.WRITTEN long, because it looks up the end line by that prefix.
    fun endAt(path: String) =
        "${road.after(path)} ${road.close(path)} ${road.RETURN} ${book.ends.getValue(path.substring(0, road.WRITTEN))}"

    // A label and, if wanted, the icons its words pick, without stops and '#' entries.
    fun label(text: String, pictures: Boolean = true) = Label(text,
        if (!pictures) emptyList() else Icons.pick(text, 3).filter { it.k != "stop" && it.k[0] != '#' }.map { it.k })

    // Returns what the caller must do next; all state changes go through `cur`, `phase` and
    // `verdict`, followed by show().
    fun choose(c: Char): Then {
        val cur = this.cur
        // Walking: each tap takes that side; at DEPTH the walk asks for the verdict.
        if (phase == "walk" && cur.length < DEPTH) {
            // Sets the phase to ask before show(), so the DEPTH-th tap goes straight to the
            // verdict question.
            this.cur = cur + c
            if (this.cur.length == DEPTH) phase = "ask"
            show(); return Then.NONE
        }
        // Asking: this tap is the verdict on the frame reached.
        if (phase == "ask") {
            // The reading key picks an entry in book.readings: its first text for the first
            // answer, its second otherwise, with "{lines}" filled in by linesSaid().
            val reading = tree.reading(cur, TAGS)
            val frame = tree.frame(cur, TAGS)
            val whole = frame.whole
            val hit = c == 'a'
            verdict = Verdict(whole, hit,
                (if (hit) book.readings.getValue(reading).first else book.readings.getValue(reading).second).replace("{lines}", linesSaid(frame)))

            phase = "done"; show()
            // SHUTTER only when the frame is whole and the first answer confirmed it.
            return if (whole && hit) Then.SHUTTER else Then.NONE
        }
        if (phase == "done") {
            // In "done": 'a' on a kept verdict keeps it; 'a' on an unkept one or 'b' on a kept one
            // restarts; 'b' on an unkept one is a note.
            val kept = verdict!!.ok && verdict!!.pressed
            if (c == 'a' && kept) { return Then.KEEP }
            if ((c == 'a' && !kept) || (c == 'b' && kept)) { again(); return Then.AGAIN }
            return Then.NOTE
        }
        // Any other state leaves everything unchanged.
        return Then.NONE
    }

    // pic is the text compose() and passed() pick icons from when i is null.
    class Node(val t: String, val a: String, val b: String, val i: List<String>?, val pic: String)

    // ── the picture ────────────────────────────────────────────────────
    val items = ArrayList<Item>()
    // r and c feed only place()'s wobble phases; n is the running index that seeds motion, runes
    // and hashes; out marks a side icon.
    class Item(val k: String, var x: Double, var y: Double, val size: Double, val r: Int, val c: Int, val n: Int, val out: Boolean) {
        val stop = k == "stop"
        var lean = -1       // the line this item was pulled toward, -1 if none
        var turn = 0.0; var swell = 1.0
        var at = 0.0
        /**
         * Stamped with `ms` two frames after the compose that made it.
         */
        var shownAt: Double? = null
        /**
         * Non-null marks a rune, and its seed is redrawn now and then by place().
         */
        var rune: Long? = null
        /**
         * Set only for "voice" items, seeded from the path and the index.
         */
        var said: Long? = null
        var dx = 0.0; var dy = 0.0
        /**
         * Side icons draw at 0.42, stops at 0.5, everything else at full.
         */
        val opacity get() = if (out) 0.42 else if (stop) 0.5 else 1.0
    }

    // Orders by the hash alone, so which items become runes depends only on path, row count and
    // index.
    private val sortSeed = Comparator<Pair<Long, Item>> { first, second -> first.first.compareTo(second.first) }

    /** Lays the picks out in rows at the largest size that fits the view, then places the side
     *  icons, turns some items into runes and pulls items toward the broken lines. */
    fun compose(picks: List<Icons.Pick>?, text: String, frame: Tree.Frame = tree.frame(cur, TAGS)) {
        // Keeps the inputs of the latest compose.
        composedBy = picks; composedText = text
        // Never lays out in less than 200 by 160.
        W = max(200.0, Js.round(viewW))
        H = max(160.0, Js.round(viewH))

        class Best(val size: Double, val gap: Double, val rows: List<List<Icons.Pick>>, val outs: List<Icons.Pick>)
        var best: Best? = null
        var i = 0
        // Tries sizes from largest down and stops at the first one whose rows fit maxRows; the
        // smallest size is taken even if they overflow.
        while (i < SIZES.size && best == null) {
            val s = SIZES[i]; val gap = s * 0.3
            // At W=400 and s=64 the gap is 19.2, giving floor((296+19.2)/83.2)=3 columns; at
            // H=300, floor((224+13.44)/77.44)=3 rows.
            val cols = floor((W * 0.74 + gap) / (s + gap))
            val maxRows = floor((H - 76 + 0.7 * gap) / (s + 0.7 * gap))
            if (!(cols < 3 || maxRows < 1)) {
                // When the fork names no icons, at most 14, and never more than the grid holds,
                // are picked from the text.
                val chosen = picks ?: Icons.pick(text, min(14.0, cols * maxRows).toInt())
                val lines = chosen.filter { it.out == 0 }.toMutableList()
                val outs = chosen.filter { it.out != 0 && it.k != "stop" }
                // Trailing stops are dropped so a row never ends on a stop.
                while (lines.isNotEmpty() && lines.last().k == "stop") lines.removeAt(lines.size - 1)
                var rowsW = mutableListOf(ArrayList<Icons.Pick>()); var width = 0.0
                for (pick in lines) {
                    val w = if (pick.k == "stop") s * 0.4 else s
                    // A stop takes 0.4 of the icon width; a row wraps when the next pick would go
                    // past cols icons and their gaps.
                    if (rowsW.last().isNotEmpty() && width + gap + w > cols * (s + gap) - gap) {
                        rowsW.add(ArrayList()); width = 0.0
                        if (pick.k == "stop") continue   // a stop never starts a row
                    }
                    width += (if (rowsW.last().isNotEmpty()) gap else 0.0) + w
                    rowsW.last().add(pick)
                }
                // Only the first three side picks are kept.
                if (rowsW.size <= maxRows || i == SIZES.size - 1) best = Best(s, gap, rowsW, outs.take(3))
            }
            i++
        }
        val fit = best!!
        val size = fit.size
        val gap = fit.gap
        val rows = fit.rows
        val outs = fit.outs
        // remember() runs here so the past icons follow the new path before the next field().
        items.clear(); remember()
        // Rows are spaced by 0.7 of the gap vertically, and the block is centred in H.
        val block = rows.size * size + (rows.size - 1) * (gap * 0.7)
        val y0 = (H - block) / 2
        var x0 = W
        // The rune seed roots in the current path, so it repeats for the same walk.
        val root = Road.h(cur + rows.size).toDouble()
        var index = 0
        var right = 0.0
        for ((r, row) in rows.withIndex()) {
            var width = 0.0
            // Each row's width is measured first so that the row can be centred on its own.
            for ((column, pick) in row.withIndex()) width += (if (column != 0) gap else 0.0) + (if (pick.k == "stop") size * 0.4 else size)
            var xr = (W - width) / 2
            // x0 and right track the widest extent across rows for the box.
            x0 = min(x0, xr); right = max(right, xr + width)
            for ((column, pick) in row.withIndex()) {
                val fill = if (pick.k == "stop") size * 0.4 else size
                // A stop's icon box stays full size but is centred on its narrow slot: at size 50
                // the slot is 20 wide and the icon shifts by -15.
                add(pick, xr + (fill - size) / 2, y0 + r * (size + gap * 0.7), size, r, column, index++)
                xr += fill + gap
            }
        }
        // The box pads the rows by 0.42 of the icon size and keeps 12 px from every edge.
        val pad = size * 0.42
        box = Box(clamp(x0 - pad, 12.0, W - 12.0), clamp(y0 - pad, 12.0, H - 12.0),
            clamp(right + pad, 12.0, W - 12.0), clamp(y0 + block + pad, 12.0, H - 12.0), size)

        // Side icons draw at 0.7 size, centred in the space left of x0 or right of x1.
        for (side in listOf(-1, 1)) {
            val list = outs.filter { it.out == side }
            var ox = if (side < 0) box!!.x0 else W - box!!.x1
            if (ox < size * 0.7 + 10) {   // too little room beside the box - pull it in
                // The box gives up at most 40 px per side.
                if (side < 0) box!!.x0 += min(size * 0.7 + 14 - ox, 40.0) else box!!.x1 -= min(size * 0.7 + 14 - ox, 40.0)
                ox = if (side < 0) box!!.x0 else W - box!!.x1
            }
            for ((j, pick) in list.withIndex()) {
                val cx = if (side < 0) box!!.x0 - ox / 2 else box!!.x1 + ox / 2
                // Stacks around the middle: with three icons, j=0,1,2 sit at -1, 0 and +1 steps of
                // 0.7·size+8.
                val cy = H / 2 + (j - (list.size - 1) / 2.0) * (size * 0.7 + 8)
                // Row 5+j and column 7+j only shift their wobble phases in place().
                add(pick, cx - size * 0.7 / 2, cy - size * 0.7 / 2, size * 0.7, 5 + j, 7 + j, index++, true)
            }
        }

        // a share of the row items, growing with the frame's mud, become runes
        val list = items.filter { !it.out && !it.stop }
        // With 10 row items and mud 1, round(3) gives 3 runes; with zero mud, none.
        val count = min(list.size.toDouble(), Js.round(frame.mud * list.size * 0.3)).toInt()
        // Takes the items with the lowest hash, so the same walk turns the same items into runes.
        for (entry in list.map { Pair(hash(root + it.n * 31), it) }.sortedWith(sortSeed).take(count))
            toRune(entry.second, hash(root + entry.second.n))

        // each broken line pulls the nearest free item toward its midpoint
        val last = frame.lines - 1
        // The broken lines are the last drawn ones, the same rule place() uses when it picks the
        // broken paths.
        for (r in 0 until frame.broken) {
            val line = last - r
            val vertex = when (line) {
                0 -> doubleArrayOf((box!!.x0 + box!!.x1) / 2, box!!.y1)
                1 -> doubleArrayOf(box!!.x0, (box!!.y0 + box!!.y1) / 2)
                2 -> doubleArrayOf((box!!.x0 + box!!.x1) / 2, box!!.y0)
                else -> doubleArrayOf(box!!.x1, (box!!.y0 + box!!.y1) / 2)
            }
            var best = 1e9
            var idx = -1
            for ((j, item) in list.withIndex()) {
                // Manhattan distance from the item's centre to the midpoint.
                val d = abs(item.x + size / 2 - vertex[0]) + abs(item.y + size / 2 - vertex[1])
                // Items that already lean are skipped, so each broken line pulls a different item.
                if (d < best && item.lean < 0) { best = d; idx = j }
            }
            if (idx >= 0) {
                list[idx].lean = line
                // The factor 1.05 carries the centre slightly past the midpoint instead of onto
                // it.
                list[idx].x += (vertex[0] - (list[idx].x + size / 2)) * 1.05
                list[idx].y += (vertex[1] - (list[idx].y + size / 2)) * 1.05
            }
        }
        // The nested later() runs two frame() calls on, so shownAt holds that frame's `ms`.
        later { later { for (item in items) item.shownAt = ms } }
        place(0.0)
        // Set after place(0.0) so that the first drawn place() rebuilds the line paths for the new
        // box.
        lastLines = -2
    }

    private fun add(pick: Icons.Pick, x: Double, y: Double, size: Double, row: Int, column: Int, index: Int, out: Boolean = false): Item {
        val item = Item(pick.k, x, y, size, row, column, index, out)
        // A voice item's seed changes with the path and its index.
        if (pick.k == "voice") item.said = Road.h(cur + index)
        items.add(item)
        return item
    }

    var composedBy: List<Icons.Pick>? = null; var composedText: String? = null

    // Stamps `at` so that place() waits at least 300 ms before changing this rune again.
    private fun toRune(item: Item, seed: Long) { item.rune = seed; item.at = now() }

    // Falls back to the "none" parts when a key has none.
    fun partsOf(k: String): List<Icons.Part> = Icons.parts(k) ?: Icons.parts("none")!!

    // One path per side of the box; "M0 0" draws nothing.
    val lineD = Array(4) { "M0 0" }
    val lineOn = BooleanArray(4)

    fun place(t: Double) {
        // Every coordinate in the line paths passes through Field.f1.
        fun placeNumber(v: Double) = Field.f1(v)

        val frame = frameNow
        val music = song
        // Without a song, calm, beat and mid are all 0, so only tremble moves the items.
        val calm = music?.g ?: 0.0
        val beat = music?.b ?: 0.0
        val mid = music?.m ?: 0.0
        // At wild 0.5 and no calm this is 4.2 px; still or full calm gives 0.
        val tremble = if (still) 0.0 else (6 * wild + 1.2) * (1 - calm)

        for (item in items) {
            // Each item's wobble mixes sines and cosines with phases taken from its row, column
            // and index, and a beat drops it by up to 0.2 of its size.
            val hop = tremble + item.size * (SWAY * calm + SWAY_BEAT * beat)
            val fall = Js.cos(item.n * 2.1) * 0.25 + 0.75
            item.dx = Js.cos((item.c + 1) * t / 3 + item.r) * hop
            item.dy = hop * Js.sin((item.r + 1) * t / 3 + item.c * 0.7) - item.size * HOP * beat * fall
            // A leaning item tilts about ±16 degrees, by the parity of its line, with a 4-degree
            // sway; non-stops also turn ±15·mid by the parity of their index.
            item.turn = (if (item.lean >= 0) (if (item.lean % 2 != 0) 1 else -1) * 16 + 4 * Js.sin(1.3 * t) else 0.0) +
                (if (item.stop) 0.0 else (if (item.n % 2 != 0) 1 else -1) * LEAN * mid)
            // Below a beat of 0.004 there is no swell at all.
            item.swell = if (beat > 0.004) 1 + SWELL * beat * fall else 1.0

            // Runes and voices change now and then, at most once every 300 ms.
            if (!still && (item.rune != null || item.said != null) && Js.tan(0.8 * t + item.n * 1.7) > 0.0 && now() - item.at > 300) {
                // Quantising t to fiftieths keeps the seed steady within a step.
                val seed = hash(floor(t * 50) + item.n * 131)
                if (item.rune != null) toRune(item, seed)
                else { item.said = seed; item.at = now() }
            }
        }

        // With no box, the items still move but the lines are not built.
        val box = box ?: return
        // The corner inset is 8% of the box width, never over 14.
        val k = min(14.0, (box.x1 - box.x0) * 0.08)
        mx = (box.x0 + box.x1) / 2; my = (box.y0 + box.y1) / 2;
        val bh = box.size * 0.55
        // The paths are rebuilt only when the counts change, or when compose() forces it through
        // lastLines.
        if (frame.lines != lastLines || frame.broken != lastBroken) {
            // Four sides inset by k at the corners, drawn in turn bottom, left, top, right.
            val opened = arrayOf(
                "M${placeNumber(box.x1 - k)} ${placeNumber(box.y1)}H${placeNumber(box.x0 + k)}",
                "M${placeNumber(box.x0)} ${placeNumber(box.y1 - k)}V${placeNumber(box.y0 + k)}",
                "M${placeNumber(box.x0 + k)} ${placeNumber(box.y0)}H${placeNumber(box.x1 - k)}",
                "M${placeNumber(box.x1)} ${placeNumber(box.y0 + k)}V${placeNumber(box.y1 - k)}",
            )
            // Each side is cut at its middle with a gap of 2·bh, and its second piece starts 5 px
            // outward, which gives the broken look.
            val closed = arrayOf(
                "M${placeNumber(box.x1 - k)} ${placeNumber(box.y1)}H${placeNumber(mx + bh)}M${placeNumber(mx - bh)} ${placeNumber(box.y1 + 5)}L${placeNumber(box.x0 + k)} ${placeNumber(box.y1)}",
                "M${placeNumber(box.x0)} ${placeNumber(box.y1 - k)}V${placeNumber(my + bh)}M${placeNumber(box.x0 - 5)} ${placeNumber(my - bh)}L${placeNumber(box.x0)} ${placeNumber(box.y0 + k)}",
                "M${placeNumber(box.x0 + k)} ${placeNumber(box.y0)}H${placeNumber(mx - bh)}M${placeNumber(mx + bh)} ${placeNumber(box.y0 - 5)}L${placeNumber(box.x1 - k)} ${placeNumber(box.y0)}",
                "M${placeNumber(box.x1)} ${placeNumber(box.y0 + k)}V${placeNumber(my - bh)}M${placeNumber(box.x1 + 5)} ${placeNumber(my + bh)}L${placeNumber(box.x1)} ${placeNumber(box.y1 - k)}",
            )
            for (l in 0 until 4) {
                val on = l < frame.lines
                // the last `broken` of the drawn lines get the broken path
                val broken = on && l >= frame.lines - frame.broken
                lineD[l] = if (broken) closed[l] else opened[l]
                lineOn[l] = on
            }
            lastLines = frame.lines; lastBroken = frame.broken
            wholeShown = frame.whole
        }

        // A whole frame holds the box still; otherwise it jogs from 0.6 px up to 2.8 px as wild
        // rises.
        val jog = if (still || frame.whole) 0.0 else 0.6 + 2.2 * wild
        val drift = jog * (1 - calm) + beat * SHAKE
        linesTx = Js.cos(2.3 * t) * drift; linesTy = drift * Js.sin(1.9 * t)
        // Tilts 1.3 degrees per broken line, and the direction flips with the parity of the line
        // count.
        linesRot = frame.broken * 1.3 * (if (frame.lines % 2 != 0) 1 else -1)
    }

    // ── the icons met so far ───────────────────────────────────────────
    class Seen(val k: String) { var n = 0 }

    // Its position, tip and swell are written by field(); its size by remember(); fresh and dim
    // control its fades.
    class Past(val k: String) {
        var cx = 0.0
        var cy = 0.0
        var dim: Boolean? = null
        var opacity: Double? = null
        var opacityAt = 0.0
        var placed = false
        var size = 0.0
        var tip = 0.0
        var fresh = true
        var swell = 1.0
    }

    /** The distinct icons of the forks before this path, each with how many forks showed it.
     *  The count is extended from the last path while the new one continues it. */
    private var walkedPath: String? = null
    private var walkedList = ArrayList<Seen>()
    private var walkedAt = HashMap<String, Int>()

    // Counts the forks at every proper prefix of the path. When the new path extends the last one,
    // only the new prefixes are read: going from "ab" to "aba" adds just the fork at "ab". The
    // returned list is shared and mutated in place.
    fun passed(path: String): List<Seen> {
        if (walkedPath == null || !path.startsWith(walkedPath!!)) {
            walkedPath = ""
            walkedList = ArrayList(); walkedAt = HashMap()
        }
        for (i in walkedPath!!.length until path.length) {
            val node = forkAt(path.substring(0, i))
            // A fork without named icons is read through up to 14 picks from its pic text.
            val icons = node.i ?: Icons.pick(node.pic, 14).map { it.k }
            val mine = HashSet<String>()
            for (keyword in icons) {
                // Skips stops, '#' entries, icons without parts and repeats within one fork, so n
                // counts forks, not occurrences.
                if (keyword == "stop" || keyword[0] == '#' || Icons.parts(keyword) == null || !mine.add(keyword)) continue
                // Keeps the order in which icons first appear.
                walkedAt.getOrPut(keyword) { walkedList.add(Seen(keyword)); walkedList.size - 1 }
                walkedList[walkedAt.getValue(keyword)].n++
            }
        }
        walkedPath = path
        return walkedList
    }

    val past = ArrayList<Past>()
    val pastDrawn = ArrayList<Past>()

    /** Brings `past` in line with the icons met so far, reusing entries whose icon is unchanged. */
    fun remember() {
        val seen = passed(cur)
        // At 400 by 300 the base is 22.5 px, always within 17 to 28.
        val size = clamp(min(W, H) * 0.075, 17.0, 28.0)

        // Trims surplus entries from both lists.
        while (past.size > seen.size) pastDrawn.remove(past.removeAt(past.size - 1))
        for ((index, icon) in seen.withIndex()) {
            val mounting = index >= past.size
            // An entry is replaced only when its icon changed, so unchanged icons keep their
            // position and fade state.
            val node = if (mounting || past[index].k != icon.k) {
                if (mounting) past.add(Past(icon.k))
                else { pastDrawn.remove(past[index]); past[index] = Past(icon.k) }
                pastDrawn.add(past[index]); past[index]
            } else past[index]
            // Grows 20% per extra fork, up to +80%: an icon seen on 3 forks gets 1.4 times the
            // base.
            node.size = (1 + min(icon.n - 1, 4) * 0.2) * size
        }
        // Two frames later, fresh entries become settled, and their null dim lets field() set
        // their opacity on its next pass.
        later { later { for (node in past) if (node.fresh) { node.fresh = false; node.dim = null } } }
    }

    // ── the field ──────────────────────────────────────────────────────
    class Song(val g: Double, val b: Double, val m: Double, val h: Double)
    var song: Song? = null
    var songFn: (() -> Song?)? = null   // sampled once per drawn frame
    // tau, beat and drop are the field's clocks, advanced by field() and read as layer phases.
    var tau = 40.0
    var beat = 0.0
    var drop = 0.0
    var fieldOpacity = 0.0
    var fallOpacity = 0.5
    var seen = true     // when false, drawn frames skip the field and the picture

    // Layers without an entry get three bands.
    val BANDS = mapOf("arcs" to doubleArrayOf(0.2, 0.4, 0.65, 0.9), "fall" to doubleArrayOf(1.0))
    val LOOK = mapOf("lattice" to 0.5, "bars" to 0.42, "flares" to 0.55, "motes" to 0.5, "burst" to 0.45, "fall" to 0.5, "arcs" to 1.0)
    val LAYERS = listOf("lattice", "bars", "motes", "flares", "burst", "fall", "arcs")
    class Layer(val name: String, val bands: DoubleArray) {
        var n = 0.0
        var d: List<String> = List(bands.size) { "M0 0" }
    }
    // One layer per name, holding its eased level and its band paths.
    val layers = LAYERS.associateWith { Layer(it, BANDS[it] ?: doubleArrayOf(0.3, 0.6, 0.9)) }

    // Advances the field's clocks, places the past icons on their arcs and eases each layer
    // toward its earned level before rebuilding its paths.
    fun field(dt: Double) {
        val music = song
        // Both are zero without a song.
        val high = if (music != null) music.h + music.m * 0.5 else 0.0
        // With g 0.5, b 0.1 and m 0.2, the clocks run at 1.5 times dt.
        val steps = if (music != null) (1 - music.g + (music.b + music.m * 0.5) * FIELD_K) * dt else dt
        tau += (0.012 + 0.11 * wild) * steps
        beat += (0.2 + wild) * steps
        drop += steps * (8 + 46 * wild)
        val params = Field.Params(W, H, T = tau, size = wild)
        val box = box
        // Past icon n-1 sits on arc n, counting from 1.
        for (n in 1..past.size) {
            val arc = Field.arcAt(n, params)
            val icon = past[n - 1]
            // An icon is dimmed while its arc centre lies inside the line box.
            val dim = box != null && arc.cx > box.x0 && arc.cx < box.x1 && arc.cy > box.y0 && arc.cy < box.y1
            icon.cx = arc.cx; icon.cy = arc.cy; icon.placed = true
            icon.tip = if (high > 0.004) PAST_TIP * (if (n % 2 != 0) 1 else -1) * high else 0.0
            icon.swell = if (high > 0.004) 1 + high * PAST_K else 1.0
            // Opacity changes only once the icon is settled and its dim state flips; opacityAt
            // stamps when it did.
            if (!icon.fresh && icon.dim != dim) {
                icon.dim = dim
                icon.opacity = if (dim) 0.17 else PAST
                icon.opacityAt = ms
            }
        }
        // "fall" has no phase here, since it runs on drop.
        val phase = mapOf(
            "lattice" to beat * 0.5, "bars" to tau * 6, "motes" to tau * 0.8 + 11,
            "flares" to tau * 0.7 + 3, "burst" to beat * 0.12, "arcs" to tau,
        )
        for (layerid in Backdrop.NAMES) {
            val layer = layers.getValue(layerid)
            val want = earned.of(layerid).toDouble()
            // Eases toward the earned level at dt·1.6 per frame, capped at a full step; a still
            // print jumps there.
            layer.n = if (still) want else layer.n + (want - layer.n) * min(1.0, dt * 1.6)
            if (abs(want - layer.n) < 0.05) layer.n = want
            // While a level rises it shows the lower whole count, and while it falls the higher:
            // want 3 at 2.4 shows 2, want 1 at 1.6 shows 2.
            val live = if (want > layer.n) floor(layer.n) else ceil(layer.n)
            val rings = if (live < 1) emptyList() else if (layerid == "fall")
                Field.fall(Field.Params(W, H, n = live, path = cur, scroll = drop, rows = Backdrop.CAP.getValue("fall").toDouble()))
            else pattern(layerid, Field.Params(W, H, n = live, T = phase.getValue(layerid),
                size = wild, bands = layer.bands.size))
            // A band whose ring is missing or empty draws "M0 0".
            layer.d = layer.bands.indices.map { rings.getOrNull(it)?.takeIf { s -> s.isNotEmpty() } ?: "M0 0" }
        }

        // Still, the rain shows at 0.35; otherwise it pulses between 0.15 and 0.5 as Field.pulse
        // runs from 0 to 1.
        fallOpacity = LOOK.getValue("fall") * (if (still) 0.7 else Field.pulse(beat * 0.6) * 0.7 + 0.3)
        pie = Field.pie(Field.Params(W, H, frac = earned.pie)).let { if (it.isEmpty()) "M0 0" else it }
        // Runs from 0.3 at wild 0 to 0.75 at wild 1.
        fieldOpacity = 0.3 + wild * 0.45
    }
    var pie = "M0 0"

    // "fall" is handled before this, so any other unknown name throws.
    private fun pattern(name: String, p: Field.Params): List<String> = when (name) {
        "lattice" -> Field.lattice(p); "bars" -> Field.bars(p); "motes" -> Field.motes(p)
        "flares" -> Field.flares(p); "burst" -> Field.burst(p); "arcs" -> Field.arcs(p)
        else -> error("no pattern $name")
    }
    // A kept verdict calms the print to 0.02; otherwise 2 lines, mud 0.5 and 1 broken give
    // 0.5−0.23+0.12+0.12=0.51.
    fun wildOf(F: Tree.Frame) = if (phase == "done" && verdict?.ok == true) 0.02
        else clamp(0.5 - 0.115 * F.lines + 0.24 * F.mud + 0.12 * F.broken, 0.04, 1.0)

    // ── the clock ──────────────────────────────────────────────────────

    // Work queued for the next frame(); DRAW re-queues itself every frame.
    private val queue = ArrayList<() -> Unit>()
    private val DRAW: () -> Unit = { drawNow() }
    // Queued work runs on the next frame() call.
    private fun later(f: () -> Unit) { queue.add(f) }
    // Set only by frame(), and read for shownAt and opacityAt.
    var ms = 0.0
        private set
    private var lastMs = 0.0
    // Ensures DRAW is queued at most once.
    private var looping = false

    fun start(path: String = "") {
        cur = path
        frameNow = tree.frame(cur, TAGS)
        earned = Backdrop.plan(cur.length, tree.tally(cur, TAGS), DEPTH, tree.WRITTEN)
        // A full path goes straight to the verdict question.
        if (cur.length == DEPTH) phase = "ask"
        show()
        wild = wildOf(frameNow)
        // Starts the draw loop only once, however often start() or tell() runs.
        if (!looping) { looping = true; later(DRAW) }
    }

    // Shows a given text with a given number of lines and broken lines, outside the walk.
    fun tell(text: String, lines: Int, broken: Int) {
        cur = ""; phase = "walk"; verdict = null
        earned = Backdrop.plan(0, tree.tally("", TAGS), DEPTH, tree.WRITTEN)
        // Builds the frame from the given counts, whole when there are 4 lines and none broken;
        // the other fields are left at zero or null.
        frameNow = Tree.Frame(lines, broken, 0, 0, null, 0, lines == 4 && broken == 0)
        say = text
        compose(null, text, frameNow)
        wild = wildOf(frameNow)
        if (!looping) { looping = true; later(DRAW) }
    }

    fun frame(at: Double) {
        ms = at
        // Copies and clears the queue first, so work queued during the flush, DRAW included, waits
        // for the next frame.
        val flush = ArrayList(queue); queue.clear()
        for (f in flush) f()
    }

    private fun drawNow() {
        // Queued again before the throttle check, so a skipped frame still keeps the loop going.
        later(DRAW)
        // at most one drawn frame per 33 ms
        if (ms - lastMs < 33) return

        val elapsed = (ms - lastMs) / 1000
        // Seconds since the last draw, at most 0.1; a zero or NaN gap counts as 0.033.
        val dt = min(0.1, if (elapsed == 0.0 || elapsed.isNaN()) 0.033 else elapsed)
        lastMs = ms
        // A still print draws at time 0 with no clock advance.
        if (still) { wild = wildOf(frameNow); field(0.0); place(0.0); return }
        val music = songFn?.invoke()
        song = music
        // Without a song the picture's clock advances by dt; calm slows it and beat or mid speed
        // it up.
        tPic += (1 - (music?.g ?: 0.0) + (if (music != null) (music.b + music.m * 0.5) * LEAD else 0.0)) * dt
        wild += (wildOf(frameNow) - wild) * 0.035
        // When not seen, the clocks and wild still advance but nothing is placed.
        if (seen) { field(dt); place(tPic) }
    }

    // The view's size; compose() derives W and H from it.
    var viewW = 0.0; var viewH = 0.0
    // Set by compose() from viewW and viewH.
    var W = 0.0; var H = 0.0

    // x0 and x1 change when compose() makes room for side icons.
    class Box(var x0: Double, var y0: Double, var x1: Double, var y1: Double, val size: Double)
    var box: Box? = null    // the picture's own line box

    var verdict: Verdict? = null

    companion object {
        const val FIELD_K = 5.0
        const val HOP = 0.2
        const val LEAD = 4.5
        const val LEAN = 15.0
        const val PAST = 0.34
        const val PAST_K = 0.34
        const val PAST_TIP = 12.0
        /**
         * Scales the beat into the line box's drift in place().
         */
        const val SHAKE = 4.5
        const val SWAY = 0.05
        const val SWAY_BEAT = 0.13
        const val SWELL = 0.26
        const val TREE_K = 4.0

        // icon sizes tried by compose(), largest first
        val SIZES = doubleArrayOf(64.0, 56.0, 48.0, 42.0, 36.0, 30.0, 26.0)

        /**
         * The settings every rune is generated with.
         */
        val RSET = Runes.Settings(3, 5, 'a', "any", false, 0.0, false, false, false)

        /**
         * Volatile, so a list set from another thread is seen by the draw code.
         */
        @Volatile
        var own: List<Runes.Glyph> = emptyList()

        /**
         * Delegates to Field.clamp.
         */
        fun clamp(v: Double, a: Double, b: Double) = Field.clamp(v, a, b)

        // 32-bit integer mix of a seed, returned as an unsigned value.
        fun hash(v: Double): Long {
            // Works in 32-bit Int arithmetic, so the multiplications wrap; two shift-xor rounds
            // spread the high bits down before the result is masked to an unsigned value.
            var h = (Js.int32(v) xor 0x9e3779b9L.toInt()) * -1640531535
            h = (h xor (h ushr 15)) * -2048144777
            h = (h xor (h ushr 13))
            return h.toLong() and 0xffff_ffffL
        }

        /**
         * Generates a rune with RSET from a generator made from the seed.
         */
        fun rune(seed: Long) = Runes.generate(RSET, Runes.rng(seed))
        /**
         * When `own` has glyphs, picks one by seed modulo its size: seed 12 among 5 glyphs picks
         * index 2.
         */
        fun faded(seed: Long) = own.let { if (it.isEmpty()) rune(seed) else it[(seed % it.size).toInt()] }
    }
}
