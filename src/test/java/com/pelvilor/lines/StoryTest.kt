package com.pelvilor.lines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoryTest {
    @Test
    fun walkOnTellsTheNextPageAndSkipLeadsToTheWalk() {
        val a = Host.open()
        val root = a.window.decorView
        assertEquals("1 OF 8", Host.find<GlassView>(a).corner)
        Host.tap(root, Copy.WALK_ON)
        val glass = Host.find<GlassView>(a)
        assertEquals("2 OF 8", glass.corner)
        assertEquals(Copy.FABLE_LINES[1].first, glass.print.frameNow.lines)
        assertTrue(glass.print.items.isNotEmpty())
        assertTrue(Host.has(root, (a.story.fable[1] as Story.Fable.P).text))
        Host.tap(root, Copy.BACK)
        assertEquals("1 OF 8", Host.find<GlassView>(a).corner)
        Host.tap(root, Copy.SKIP)
        assertEquals("1 OF 52", Host.find<PrintView>(a).print.roFork())
    }
}
