/*
 * Tests the note's wording and song playback with Robolectric. Sound is shared state, so each test
 * starts with no listeners and a media provider that reports every asset as four seconds long, and
 * ends by stopping playback. The note test checks the shown paragraphs against the Copy edits. The
 * song test opens a song's fold from the tree, toggles the player and reads the figures at two
 * times.
 */
package com.pelvilor.lines

import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SongsTest {
    @Before
    fun host() {
        // Listeners left by an earlier test would still fire here.
        Sound.listeners.clear()
        // The host decodes every asset as a four-second song, as a phone would.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
    }

    @After
    fun quiet() = Sound.stop()

    @Test
    fun theNoteShowsTwelveParagraphsInTheAppsWording() {
        val a = Host.open()
        a.note()
        val root = a.window.decorView
        val shown = Host.views(root).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        val title = shown.indexOf(a.story.noteTitle)
        // The twelve views after the title are the paragraphs, and the disclaimer comes right
        // after them.
        val paragraphs = shown.subList(title + 1, title + 13)
        assertTrue(paragraphs[1].contains(Copy.NOTE_EDITS[0].new))
        assertTrue(paragraphs[6].endsWith(Copy.NOTE_ADD.getValue(6)))
        assertEquals(Copy.NOTE_WHOLE.getValue(11), paragraphs[11])
        assertEquals(Copy.NOT_ADVICE, shown[title + 13])
        // Only parts of kind "t" are compared, and the others map to null. An empty result means
        // every wording matched.
        assertEquals(emptyList<String>(), Copy.misses(a.story.note.map { p -> p.map { if (it.kind == "t") it.text else null } }))
        assertEquals(emptyList<String>(), Copy.songMisses(a.story.songs.mapValues { (_, s) -> s.note.map { it.text } }))
    }

    @Test
    fun aSongPlayedFromItsFoldMakesTheFigures() {
        val a = Host.open()
        a.tree()
        val fold = Host.find<SongFold>(a)
        fold.mark.performClick()
        val player = Host.find<PlayerView>(a)
        fun press() {
            Host.touch(player, MotionEvent.ACTION_DOWN, 4f, 10f)
            Host.touch(player, MotionEvent.ACTION_UP, 4f, 10f)
            Host.idle()
        }
        // Both presses hit the same point, so the second one turns playback back off.
        press()
        assertTrue(Sound.state().playing)
        assertEquals("leaf", Sound.state().key)
        // System.nanoTime in microseconds.
        val t = System.nanoTime() / 1e3
        val one = Sound.figures(t)!!
        Host.idle(1000)
        assertTrue(Sound.state().at > 0.5)
        // 500 microseconds later, g must have grown.
        val two = Sound.figures(t + 500)!!
        assertTrue(two.g > one.g)
        press()
        assertFalse(Sound.state().playing)
    }
}
