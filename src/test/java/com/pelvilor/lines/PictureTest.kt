/*
 * Checks the rules behind the glass's picture. Icons are picked from text and capped, and rune
 * strings round-trip. The card's fit degrades in order as height shrinks, and backdrop layer
 * counts grow to fixed caps. The last test runs a real Print for six simulated seconds and checks
 * that every layer it earned has drawn geometry.
 */
package com.pelvilor.lines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the glass's picture rests on: icons, runes, the card's fit, the backdrop and its field. */
class PictureTest {
    private val book = Host.shipped().book

    @Test
    fun iconsArePickedBySentenceMovedOutAndCapped() {
        // Each icon is written as its key with any nonzero out offset appended, so a tree moved
        // out shows as "tree1" or "tree-1".
        fun keys(t: String, max: Int = 0) = Icons.pick(t, max).map { it.k + if (it.out != 0) it.out else "" }
        // A break between two sentences adds a stop. A word repeated within one sentence, as in
        // the next case, counts once.
        assertEquals(listOf("house", "stop", "tree"), keys("A house. A tree."))
        assertEquals(listOf("house", "tree"), keys("A house and a house, a tree."))
        assertEquals(listOf("walker", "road", "tree1"), keys("You walk the road outside the tree."))
        assertEquals(listOf("road", "tree-1", "left-1"), keys("The road, and beyond it a tree on the left."))
        // A bare number becomes a numbered icon.
        assertEquals(listOf("#12"), keys("12"))
        // Over the cap the common icons go first, then the earliest.
        assertEquals(listOf("house", "tree"), keys("You see a house and a tree.", 2))
        // Three icons over a cap of two: here the house is the one removed.
        assertEquals(listOf("tree", "rain"), keys("A house, a tree, the rain.", 2))
        assertEquals(emptyList<String>(), keys(""))
    }

    @Test
    fun runesRoundTripAndRejectOverlapsAndStrayPoints() {
        val g = Runes.decode("a080261Rz")!!
        assertEquals("a080261Rz", Runes.encode(g))
        // For 30 seeds, generating, encoding, decoding and encoding again must give the same
        // string.
        for (seed in 1L..30L) {
            val made = Runes.generate(Print.RSET, Runes.rng(seed))
            assertEquals(Runes.encode(made), Runes.encode(Runes.decode(Runes.encode(made))!!))
        }
        // Each malformed string, and null, decodes to null rather than throwing.
        for (bad in listOf("a080080", "a0a0", "a090", "a000", "a08Rk", "d080", null)) assertNull(bad, Runes.decode(bad))
    }

    @Test
    fun theCardFitsStacksAndScrollsAsTheRoomShrinks() {
        var seen = Fit.Scroll.NONE
        var gone = false
        // Heights fall from 1400 to 100 in steps of 10. Once no card fits, none may come back. The
        // scroll mode may only escalate, and a card taller than the room is allowed only with
        // Scroll.ANY.
        for (h in 1400 downTo 100 step 10) {
            val c = Fit.card(360.0, h.toDouble(), 2)
            if (c == null) { gone = true; continue }
            assertFalse("a card came back below the tables at $h", gone)
            assertTrue(c.scroll.ordinal >= seen.ordinal)
            seen = c.scroll
            assertTrue(c.h <= h || c.scroll == Fit.Scroll.ANY)
        }
        assertEquals(Fit.Scroll.ANY, seen); assertTrue(gone)
        // A narrow width at step 6 stacks the answers, a wide one at step 0 sets them side by
        // side, and a width of 120 fits no card.
        assertTrue(Fit.card(300.0, 900.0, 6)!!.stacked)
        assertFalse(Fit.card(600.0, 1400.0, 0)!!.stacked)
        assertNull(Fit.card(120.0, 900.0, 0))
        assertEquals(24, Fit.rows(Fit.DEEP, Fit.DEEP_FROM, Fit.DEEP_STEP, 8.1))
        assertEquals(1, Fit.start(1.0f)); assertEquals(6, Fit.start(3f))
        // The span covers the comma-grouped number and its full stop. "Milestone " takes 10
        // characters, the number fills 10 to 19, and the period sits at 20. "1234" has no
        // grouping, so it gives null.
        assertEquals(10..20, Fit.number("Milestone 12,345,678. On"))
        assertNull(Fit.number("1234"))
    }

    @Test
    fun theBackdropGrowsWithTheWalkAndItsLayersReachTheField() {
        val p = Backdrop.plan(10, Tree.Tally(2, 1, 0, 3, 'f'), 40, 5)
        assertEquals(9, p.arcs); assertEquals(5, p.lattice); assertEquals(5, p.bars); assertEquals(0, p.flares)
        assertEquals(0, p.burst); assertEquals(0, p.fall)
        assertEquals(2, Backdrop.plan(33, null, 40, 5).fall)
        // At 52, and at 60 beyond it, a full tally gives every layer exactly its cap, so the
        // counts stop growing.
        assertEquals(Backdrop.CAP, Backdrop.NAMES.associateWith { Backdrop.plan(52, Tree.Tally(99, 99, 99, 0, 'r'), 52, 5).of(it) })
        assertEquals(Backdrop.CAP, Backdrop.NAMES.associateWith { Backdrop.plan(60, Tree.Tally(99, 99, 99, 0, 'r'), 52, 5).of(it) })

        // A zero fraction draws no pie at all.
        assertEquals("", Field.pie(Field.Params(100.0, 100.0, frac = 0.0)))
        // On a 100 box the radius is 46. A quarter uses the small-arc flag, and three quarters
        // sets the large-arc flag to 1.
        assertTrue(Field.pie(Field.Params(100.0, 100.0, frac = 0.25)).contains("A46 46 0 0 1"))
        assertTrue(Field.pie(Field.Params(100.0, 100.0, frac = 0.75)).contains("A46 46 0 1 1"))
        // n = 3.9 yields three subpaths, counted by their move commands, so the fraction does not
        // add one.
        assertEquals(3, Field.lattice(Field.Params(100.0, 100.0, n = 3.9, T = 1.0)).joinToString("").count { it == 'M' })
        assertEquals(1, Field.fall(Field.Params(100.0, 100.0, n = 1.0, path = "ab", rows = 7.0)).size)

        // The print's own field names reach each layer it earned.
        val print = Print(book)
        print.viewW = 320.0; print.viewH = 320.0
        // Forty-two answers in a 320 by 320 view, then 60 frames 100 ms apart, giving six
        // simulated seconds.
        print.start("ab" + "a".repeat(40))
        for (ms in 1..60) print.frame(ms * 100.0)
        // "M0 0" is what an unfilled layer holds, so each earned layer needs at least one other
        // path.
        for (name in Backdrop.NAMES) if (print.earned.of(name) > 0)
            assertTrue(name, print.layers.getValue(name).d.any { it != "M0 0" })
        assertNotEquals("M0 0", print.pie)
    }
}
