/*
 * Drives the activity under Robolectric through the dancing and microphone paths: turning the
 * dancing off and back on from under a song, a heard microphone making figures, and a refused
 * microphone leading to the app's settings. Host opens the activity and finds, taps and reads its
 * views. Before each test Sound's listeners are cleared and every shadow player reports a 4000 ms
 * track, and afterwards Sound and Listen are stopped and the source set back to "songs".
 */
package com.pelvilor.lines

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class DancingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        Sound.listeners.clear()
        // Each shadow player's track lasts 4000 ms and prepares at once, matching the 4.0 of 4.0
        // seconds ended below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
    }

    @After
    fun quiet() { Sound.stop(); Listen.stop(); Listen.choose(app, "songs") }

    @Test
    fun theSwitchBansTheDancingAndAWholeSongHeardOffEarnsThePardon() {
        val a = Host.open()
        a.tree()
        val fold = Host.find<SongFold>(a)
        fold.open(true)
        val player = Host.find<PlayerView>(a)
        // A down and up at one point tap the player; idling lets it play, so the songs listener
        // puts the first note, with its switch, under "leaf".
        Host.touch(player, MotionEvent.ACTION_DOWN, 4f, 10f)
        Host.touch(player, MotionEvent.ACTION_UP, 4f, 10f)
        Host.idle()
        val slot = fold.under("leaf")!!
        // The switch stores "off", and Sound's dance sees it through the allowed hook set in
        // onCreate.
        Host.tap(slot, "Dancing: on")
        assertEquals("off", Listen.prefs(a).getString("dance", null))
        assertFalse(Sound.dance.allowed())
        val film = Host.text(slot, Copy.BAN_FILM[0])
        (film.text as Spanned).getSpans(0, film.text.length, ClickableSpan::class.java)[0].onClick(film)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Copy.FILM, opened.dataString)
        // Keeping the ban removes only the ban card, leaving the switch, now reading off.
        Host.tap(slot, "Keep it illegal")
        assertFalse(Host.has(slot, Copy.BAN_FILM[0]))
        assertTrue(Host.has(slot, "Dancing: off"))

        // Ending "leaf" with all 4 seconds heard while dancing is off earns the pardon.
        Sound.onEnded!!.invoke("leaf", 4.0, 4.0)
        assertTrue(Host.has(slot, Copy.PARDON))
        Host.tap(slot, "Bring the dancing back")
        assertEquals("on", Listen.prefs(a).getString("dance", null))
        assertFalse(Host.has(slot, Copy.PARDON))
        // Once the first note has shown, the switch is in the menu too.
        a.menu()
        assertTrue(Host.has(a.window.decorView, "Dancing: on"))
    }

    @Test
    fun aMicrophoneHeardMakesTheFiguresWhileNoSongPlays() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The room: a loud tone that comes and goes every tenth of a second of samples.
        var k = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // k carries over from one read to the next, so the on and off pattern runs on
                    // across buffers.
                    for (i in 0 until size) { a[offset + i] = if ((k / 4800) % 2 == 0) (20000 * Math.sin(k * 0.13)).toInt().toShort() else 0; k++ }
                    Thread.sleep(2)
                    return size
                }
            }
        }
        val a = Host.open()
        // With the grant held, askMic chooses the microphone at once and Listen must be ON.
        a.askMic(Listen.inputs(a).first())
        assertEquals(Listen.State.ON, Listen.state)
        var t = System.nanoTime() / 1e3
        var song: Print.Song? = null
        // Up to 100 rounds of 20 ms, each moving the time given to figures on by 50, until the
        // room yields a song.
        repeat(100) { if (song == null) { Thread.sleep(20); Host.idle(); t += 50; song = Sound.figures(t) } }
        assertNotNull(song)
        // Nothing was playing, so the figures came from the microphone.
        assertFalse(Sound.state().playing)
    }

    @Test
    fun aRefusedMicrophoneSaysSoAndLeadsToSettingsOnceAndroidWontAsk() {
        val a = Host.open()
        a.askMic(Listen.inputs(a).first())
        // Without a grant, askMic requests RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // With a rationale to show, Android can still ask, so the drawer shows only the plain
        // refusal.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Listen.State.REFUSED, Listen.state)
        val drawer = Drawer(a, a.look, a.type)
        drawer.show(); Host.idle()
        assertTrue(Host.has(drawer.window!!.decorView, Copy.ST_REFUSED))
        // No rationale after ASKED was stored makes canAskMic false, and the refreshed drawer's
        // link opens the app's details settings.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        drawer.refresh()
        val link = Host.text(drawer.window!!.decorView, Copy.ST_REFUSED_FOR_GOOD)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java)[0].onClick(link)
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
