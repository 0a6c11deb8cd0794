/*
 * Plays one asset song at a time through a single MediaPlayer and keeps a Dance.Playing record in
 * step with it, so the dance figures follow the player's position. open() builds the player and
 * prepares it asynchronously. A seek or play asked for before preparation is held in pending and
 * wantPlay, then applied in the prepared callback. begin() takes audio focus before starting, and
 * pause, done and stop give it back through letGo. Listeners hear every change, and onEnded gets
 * the key, the seconds heard and the length when a song completes. A set fake overrides both
 * state() and figures().
 */
package com.pelvilor.lines

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.SystemClock

// Plays the songs from the app's assets and keeps the dance figures in step with them.
object Sound {
    /**
     * A snapshot for callers; at and length are in seconds, and length is 0 until the player is
     * prepared.
     */
    class State(val key: String?, val playing: Boolean, val at: Double, val length: Double)

    private var app: Context? = null
    private var mp: MediaPlayer? = null
    private var key: String? = null
    private var ready = false
    /**
     * Seconds to seek to once prepared; -1 means none.
     */
    private var pending = -1.0
    private var wantPlay = false
    /**
     * Uptime in ms when playback last began, or 0 while no listening time is being counted.
     */
    private var heardAt = 0L
    private var heard = 0.0
    /**
     * Cached per key; a missing bands file is cached as empty bytes, so it is not read again.
     */
    private val bands = HashMap<String, Dance.Bands>()
    val dance = Dance()
    private var playingNow: Dance.Playing? = null

    // a fixture: one frozen look, no player, the figures it wants
    var fake: State? = null
    var fakeFigures: Print.Song? = null

    var onEnded: ((String, Double, Double) -> Unit)? = null
    var listeners = arrayListOf<() -> Unit>()
    private var focus: android.media.AudioFocusRequest? = null
    private fun tell() {
        // Iterates a copy, so a listener may add or remove listeners while being told.
        for (l in listeners.toList()) l()
    }

    /**
     * Before preparation the position shown is the pending seek clamped at 0, so -1 reads as 0.
     */
    fun state(): State = fake ?: State(key,
        mp != null && ready && mp!!.isPlaying,
        if (mp != null && ready) mp!!.currentPosition / 1000.0 else maxOf(0.0, pending),
        if (mp != null && ready) mp!!.duration / 1000.0 else 0.0)

    fun playing(k: String): Boolean = state().let { it.key == k && it.playing }

    private fun bandsOf(c: Context, k: String): Dance.Bands = bands.getOrPut(k) {
        Dance.Bands(try {
            c.assets.open("songs/$k.bands.bin").use { it.readBytes() }
        } catch (e: Exception) {
            ByteArray(0)
        })
    }

    /**
     * A live player for the same key only flips between pause and play. Any other key reopens the
     * song, keeping pending only when the key already matches.
     */
    fun toggle(c: Context, k: String) {
        if (key == k && mp != null) {
            if (ready && mp!!.isPlaying) pause() else start()
            return
        }
        open(c, k, if (key == k) pending else -1.0)
        start()
    }

    /**
     * frac is a share of the song. When ready with duration 180000 ms, frac 0.25 seeks to 45000.
     * When not ready with length 180, pending becomes 45 s, and the prepared callback applies it
     * as 45000 ms.
     */
    fun seek(c: Context, k: String, frac: Double, length: Double) {
        if (key != k || mp == null) open(c, k, -1.0)
        val p = mp ?: return
        if (ready) {
            // seeking stays true until the next figures() call clears it.
            p.seekTo((frac * p.duration).toInt()); playingNow?.seeking = true
        } else pending = frac * length
        tell()
    }

    private fun open(c: Context, k: String, from: Double) {
        // Releases any previous player and audio focus first, so only one player exists.
        stop()
        app = c.applicationContext
        key = k
        ready = false
        pending = from
        heard = 0.0
        val p = MediaPlayer()
        p.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        try {
            c.assets.openFd("songs/$k.mp3").use {
                p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
        } catch (e: Exception) {
            // If the asset can't be opened, key is cleared and mp stays null, so later calls see
            // no player.
            p.release(); key = null; return
        }
        playingNow = Dance.Playing(bandsOf(c, k), 0.0, true)
        p.setOnPreparedListener {
            ready = true
            // Only a positive pending seeks; 0 and -1 both start from the top.
            if (pending > 0) it.seekTo((pending * 1000).toInt())
            pending = -1.0
            // A start() that came while preparing is carried out here.
            if (wantPlay) begin() else tell()
        }
        p.setOnCompletionListener { done() }
        // Returning true marks the error handled, so the completion listener is not also called.
        p.setOnErrorListener { _, _, _ -> stop(); true }
        mp = p
        p.prepareAsync()
    }

    private fun start() {
        wantPlay = true
        if (ready) begin()
    }

    private fun begin() {
        val p = mp ?: return
        val c = app ?: return
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = android.media.AudioFocusRequest.Builder(
            AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setOnAudioFocusChangeListener { if (it < 0) pause() }.build()
        // If focus is denied, nothing plays and wantPlay stays set.
        if (am.requestAudioFocus(req) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return
        focus = req
        p.start()
        wantPlay = false
        // Starts the listening clock that count() closes.
        heardAt = SystemClock.uptimeMillis()
        playingNow?.let {
            it.paused = false
            it.currentTime = p.currentPosition / 1000.0
            dance.started(it)
        }
        tell()
    }

    fun pause() {
        wantPlay = false
        val p = mp ?: return
        // Only counts time while the player was actually playing.
        if (ready && p.isPlaying) {
            p.pause()
            count()
        }
        playingNow?.paused = true
        dance.stopped()
        letGo()
        tell()
    }

    /**
     * Adds the time since begin. For example, heardAt 10000 and now 25500 adds 15.5 s. Zeroing
     * heardAt keeps the same stretch from being counted twice.
     */
    private fun count() {
        if (heardAt > 0) {
            heard += (SystemClock.uptimeMillis() - heardAt) / 1000.0
            heardAt = 0L
        }
    }

    private fun done() {
        count()
        val k = key
        val len = mp?.duration?.div(1000.0) ?: 0.0
        playingNow?.paused = true
        dance.stopped()
        letGo()
        // Rewinds but keeps the player, so the next toggle plays from the start without reopening.
        mp?.seekTo(0)
        tell()
        // onEnded sees the total before it is reset.
        if (k != null) onEnded?.invoke(k, heard, len)
        heard = 0.0
    }

    fun stop() {
        mp?.let {
            // Any exception from stop() is ignored, and the player is released either way.
            try {
                it.stop()
            } catch (e: Exception) {
            }
            it.release()
        }
        mp = null
        key = null
        ready = false
        wantPlay = false
        heard = 0.0
        heardAt = 0L
        playingNow?.paused = true
        dance.stopped()
        playingNow = null
        dance.playing = null
        letGo()
    }

    private fun letGo() {
        val c = app ?: return
        focus?.let { (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .abandonAudioFocusRequest(it) }
        focus = null
    }

    /**
     * t is uptime in ms. Before asking the dance, this copies the player's real position and
     * paused state into the Playing record, then clears seeking, so the dance sees a seek on
     * exactly one call.
     */
    fun figures(t: Double = SystemClock.uptimeMillis().toDouble()): Print.Song? {
        if (fake != null) return fakeFigures
        playingNow?.let { pn ->
            mp?.takeIf { ready }?.let {
                pn.currentTime = it.currentPosition / 1000.0
                pn.paused = !it.isPlaying
            }
        }
        val out = dance.now(t)
        playingNow?.seeking = false
        return out
    }

    // The song's figures, or null while nothing plays and the dance is at rest.
    fun songOnly(): Print.Song? = when {
        fake != null -> fakeFigures
        // Both silent and at rest gives null; otherwise the live figures are returned.
        !state().playing && !dance.on() -> null
        else -> figures()
    }
}
