/*
 * Robolectric tests drive the app the way a user would, through Host helpers that open the
 * activity, tap on-screen copy and answer forks on the PrintView. The first test answers two
 * forks, checks that the road passage appears only after the first answer, and reads the saved
 * record back. It then reopens the activity to confirm that the walk resumes. The second test
 * answers every fork until the phase leaves "walk", then follows the verdict to the held photo and
 * a saved picture.
 */
package com.pelvilor.lines

import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalkTest {
    /**
     * Reads the saved record string straight from preferences, or null when nothing is stored.
     */
    private fun stored() = Listen.prefs(RuntimeEnvironment.getApplication()).getString(MainActivity.RECORD, null)

    @Test
    fun answersAreStoredAndTheWalkResumesWhereItWasLeft() {
        val a = Host.open()
        Host.tap(a.window.decorView, Copy.SKIP)
        val p = Host.find<PrintView>(a)
        val first = p.print.say
        Host.answer(p, 'a')
        // The first answer ever shows the road passage, once.
        assertTrue(Host.has(a.window.decorView, Copy.ROAD))
        Host.tap(a.window.decorView, Copy.WALK_ON)
        // The counter shows the answers given plus one: one answer gives "2 OF 52", and two give
        // "3 OF 52".
        assertEquals("2 OF 52", p.print.roFork())
        assertNotEquals(first, p.print.say)
        Host.answer(p, 'b')
        assertFalse(Host.has(a.window.decorView, Copy.ROAD))
        assertEquals("3 OF 52", p.print.roFork())
        // Building the Record from the stored string checks what was saved, not the live view.
        val record = Record(a.story.tree) { 0.0 }.also { it.load(stored()) }
        assertEquals("ab", record.cur)
        assertEquals(2L, record.n)

        // The new activity has only the stored record to go on, so "ab" and "3 OF 52" prove the
        // walk resumed.
        val again = Host.open(walk = true)
        val resumed = Host.find<PrintView>(again).print
        assertEquals("ab", resumed.cur)
        assertEquals("3 OF 52", resumed.roFork())
    }

    @Test
    fun aWholeFrameGoesFromTheVerdictToTheHeldPhotoAndTheSavedPicture() {
        val a = Host.open(walk = true)
        val p = Host.find<PrintView>(a)
        // Every fork answered with the branch that holds a line: four lines, none broken.
        while (p.print.phase == "walk") {
            Host.answer(p, Host.holding(p.print, p.print.cur))
            // The road passage has to be dismissed before the next answer can be given.
            if (Host.has(a.window.decorView, Copy.ROAD)) Host.tap(a.window.decorView, Copy.WALK_ON)
        }
        assertEquals(52, p.print.cur.length)
        assertTrue(p.print.frameNow.whole)
        Host.answer(p, 'a')
        // Advances the clock so the HeldView exists before Host.find looks for it.
        Host.idle(700)
        val held = Host.find<HeldView>(a)
        Host.tap(a.window.decorView, Copy.BACK_TO_WALK)
        assertEquals(a.story.book.after["keep"], p.print.labelA.text)
        Host.answer(p, 'a')
        assertEquals(Copy.SAVED, ShadowToast.getTextOfLatestToast())
        // Exactly one image in MediaStore shows that the save wrote a single picture.
        a.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
            .use { assertEquals(1, it.count) }
        assertEquals(Shot.WIDTH, held.bmp.width)
    }
}
