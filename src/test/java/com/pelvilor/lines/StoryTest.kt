/*
 * Tests the story pages and number fitting under Robolectric. Walk On advances the fable's glass
 * from page 1 to 2 with its lines and items, Back returns, and Skip opens the walk at its first
 * fork. Type.numberScale shrinks a grouped number to its line, never below Fit.NUMBER_LEAST.
 */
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

    @Test
    fun aLongNumberShrinksToFitItsLineAndNoFurther() {
        val type = Type()
        val paint = type.say(20f)
        val text = "Milestone 4,503,599,627,370,495. On"
        val w = paint.measureText("4,503,599,627,370,495.")
        // One pixel wider than the number leaves the scale at 1.
        assertEquals(1f, type.numberScale(text, paint, w.toInt() + 1), 0f)
        val part = (w * 0.8f).toInt()
        // At 80% of the width, the scale is the ratio of room to width.
        assertEquals(part / w, type.numberScale(text, paint, part), 1e-6f)
        // One pixel of room hits the floor.
        assertEquals(Fit.NUMBER_LEAST.toFloat(), type.numberScale(text, paint, 1), 0f)
        // With no grouped number, the text is never shrunk.
        assertEquals(1f, type.numberScale("1234 and more", paint, 1), 0f)
    }
}
