/*
 * Checks the road and the answer tree built from the shipped story. Seeded walks test that each
 * place's kind avoids recent kinds and that its fork agrees with the marks. Fixed short paths test
 * the frame, the tally and the reading against the tags noted in the code. The layout tests count
 * the edges drawn for sets of paths and check the fit and the angle.
 */
package com.pelvilor.lines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the road and the tree the answers grow. */
class RoadTest {
    private val story = Host.shipped()
    private val road = story.road
    private val tree = story.tree
    private val tags = story.tags
    /**
     * The walk is seeded: each step is 'a' when the generator gives less than 0.5, so a seed
     * always yields the same path.
     */
    private fun walk(seed: Long, n: Int): String { val r = Runes.rng(seed); return (1..n).map { if (r() < 0.5) 'a' else 'b' }.joinToString("") }

    @Test
    fun aPlaceNeverRepeatsANearKindAndItsForkAgreesWithItsMarks() {
        for (s in 1L..20L) {
            val path = walk(s, road.DEPTH - 1)
            for (i in road.WRITTEN until path.length) {
                val p = path.substring(0, i)
                // The kinds of the previous KINDS.size - 1 places, counting only those at or past
                // WRITTEN.
                val near = (1 until road.KINDS.size).filter { i - it >= road.WRITTEN }.map { road.kind(p.substring(0, i - it)) }
                assertFalse(p, road.kind(p) in near)
                val f = road.fork(p)!!
                assertEquals(f.ma, road.mark(p + 'a')); assertEquals(f.mb, road.mark(p + 'b'))
                assertEquals(Road.number(p), f.n)
                // A brace left in the fork's text would mean a placeholder was not filled.
                assertFalse(f.t, f.t.contains('{'))
            }
        }
        // No fork exists at length 1 or at full depth, and "ab" has no mark.
        assertNull(road.fork("a")); assertNull(road.fork("a".repeat(road.DEPTH)))
        assertNull(road.mark("ab"))
        // Both fit numbering from 1 at the root, where 'a' gives 2n and 'b' gives 2n + 1. So "ab"
        // is 1, 2, 5 and "ba" is 1, 3, 6.
        assertEquals(5L, Road.number("ab")); assertEquals(6L, Tree.index("ba"))
    }

    @Test
    fun theFrameCountsLinesBreaksAndFloodsAlongThePath() {
        // tags: a=h, b=n, aa=h, ab=f, ba=h, bb=r
        assertEquals(Tree.Frame(2, 0, 0, 0, null, 0, false), tree.frame("aa", tags))
        assertEquals(Tree.Frame(0, 0, 1, 0, 'f', 1, false), tree.frame("ab", tags))
        assertEquals(Tree.Frame(0, 0, 0, 1, 'r', 0, false), tree.frame("bb", tags))
        assertEquals(Tree.Tally(1, 1, 0, 0, 'f'), tree.tally("ab", tags))
        // Index 99, past the listed tags, also gives 'n'.
        assertEquals('n', Tree.tagOf(tags, 1)); assertEquals('n', Tree.tagOf(tags, 99))
        val whole = StringBuilder()
        // The loop always takes the branch whose mark is 'h' until full depth, building a path
        // that keeps every line.
        while (whole.length < road.DEPTH) whole.append(if (tree.mark(whole.toString() + 'a', tags) == 'h') 'a' else 'b')
        assertTrue(tree.frame(whole.toString(), tags).whole)
        assertEquals("kept", tree.reading(whole.toString(), tags))
        assertEquals("short", tree.reading("aa", tags))
        assertEquals("flood", tree.reading("ab", tags))
        assertEquals("reach", tree.reading("bb", tags))
    }

    @Test
    fun theLayoutDrawsAnEdgeForEveryBranchSeenAndMarksTheTip() {
        val paths = listOf("ab", "b", "x", "")
        // Only "ab" and "b" are valid. They give the edges a, ab and b, so "x" and the empty path
        // add none.
        val l = tree.layout(paths, tags, x = 120.0, y = 236.0, len = 40.0, at = "ab")
        assertEquals(3, l.edges)
        assertNotEquals(null, l.tip)
        assertEquals(0, tree.layout(emptyList(), tags, x = 120.0, y = 236.0, len = 40.0).edges)
        // A longer path needs a smaller fit in the same 172 units.
        assertTrue(tree.fit(listOf("a".repeat(30)), 172.0) < tree.fit(listOf("a"), 172.0))
        assertTrue(tree.real(paths, tags) > tree.real(listOf("b"), tags))
        assertEquals(Tree.A, Tree.angle(7), 0.0)
    }
}
