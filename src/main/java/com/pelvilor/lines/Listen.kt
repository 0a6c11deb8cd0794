package com.pelvilor.lines

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

// Listens to the music and turns what it hears into a level.
//
// The ears can change: the phone's own microphone, a wired headset, a Bluetooth
// headset, a USB input, or what the phone itself plays (read off the output mix
// with a Visualizer, no microphone needed). Nothing it hears is kept.
object Listen {

    // How it listens.
    enum class State { OFF, ON, FELL, REFUSED, SHUT, STILL, FAILED, STARTING }
    // The audio rates it will try, best first. It takes the first the machine will grant.
    val RATES = intArrayOf(48000, 44100, 16000)
    const val CHUNK_MS = 20                 // how much it reads at a time
    const val BUFFER_CHUNKS = 4             // chunks of room in the recording buffer

    const val QUIET = 3000L                 // this long with no good reading from the output mix and `quiet` is set
    const val FIRST = 3000L                 // first wait before the Visualizer is made again; it doubles after each try
    const val DEAD = 2500L                  // this long without a good reading before it tries making the Visualizer again
    const val RETRY = 30000L                // the longest wait between those tries

    // Told of every change, on the main thread.
    var listeners = ArrayList<() -> Unit>()
    internal val main = Handler(Looper.getMainLooper())
    /**
     * A copy is iterated, so a listener may add or remove listeners while being told.
     */
    internal fun tell() { main.post { listeners.toList().forEach { it() } } }

    /** The app's settings. "source" is "songs" (the default, no listening),
        "mic" or "device". */
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("lines", Context.MODE_PRIVATE)
    fun source(c: Context): String? = prefs(c).getString("source", "songs")
    fun granted(c: Context) =
        c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @Volatile private var running = false   // asking for the sound, right now
    var fakeLevel: Print.Song? = null       // when set, stands in for the sound


    // The microphones the phone has. Each gets a key so a saved pick can be found
    // again even when the phone lists its inputs in another order; inputs with the
    // same key are shown once.
    class Input(val key: String, val name: String,
                val device: AudioDeviceInfo?, val bluetooth: Boolean)

    fun inputs(c: Context): List<Input> {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val out = ArrayList<Input>()
        val ins = am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()

        // the phone's own microphone always comes first
        val builtIn = ins.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        out.add(Input("", Copy.MIC_PHONE, builtIn, false))

        // then every input of a kind it knows
        val seen = HashSet<String>()
        for (d in ins) {
            val nm = d.productName?.toString()?.trim().orEmpty()
            val one: Input? = when {
                d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ->
                    Input("wired", Copy.MIC_WIRED, d, false)
                d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ->
                    Input("bt:$nm", Copy.micBluetooth(nm), d, bluetooth = true)
                d.type == AudioDeviceInfo.TYPE_USB_HEADSET || d.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    d.type == AudioDeviceInfo.TYPE_USB_ACCESSORY ->
                    Input("usb:$nm", Copy.micUsb(nm), d, false)
                // A BLE headset is only matched on API 31 and later.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && d.type == AudioDeviceInfo.TYPE_BLE_HEADSET ->
                    Input("bt:$nm", Copy.micBluetooth(nm), d, bluetooth = true)
                else -> null
            }
            // add() is false for a key already seen, so only the first input with that key is
            // kept. All wired headsets share "wired". Bluetooth or USB inputs with the same name
            // share one key.
            if (one != null && seen.add(one.key)) out.add(one)
        }
        return out
    }

    // Watch for inputs being plugged in or out.
    private var watching: AudioDeviceCallback? = null
    fun watch(c: Context, on: Boolean) {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (on && watching == null) {
            val cb = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(devices: Array<out AudioDeviceInfo>) { tell() }
                override fun onAudioDevicesRemoved(devices: Array<out AudioDeviceInfo>) {
                    val pick = prefs(c).getString("micIn", "") ?: ""
                    // a removal only matters while it listens through a picked microphone
                    if (!live() || source(c) != "mic" || pick.isEmpty()) { tell(); return }
                    // the picked input is still there: only the picker needs redrawing
                    if (inputs(c).any { it.key == pick }) {
                        tell(); return
                    }
                    // the picked input is gone: close and start again
                    stop(); resume(c)
                }
            }
            am.registerAudioDeviceCallback(cb, main)
            watching = cb
        } else if (!on) {
            watching?.let { am.unregisterAudioDeviceCallback(it) }; watching = null
        }
    }

    private fun allowed(c: Context): Boolean =
        prefs(c).getString("dance", null) != "off" && !stillOf(c)

    // Stops before it starts again, so nothing is left open while the new source starts

    /** Switch what the phone listens with. "mic" for the microphone,
        optionally aimed at one of the inputs the phone has, "device" for what
        the phone itself plays, or "songs" for no listening at all. */
    fun choose(c: Context, src: String, input: Input? = null) {
        // Without an input the earlier pick is kept.
        prefs(c).edit().putString("source", src).also { e ->
            if (input != null) {
                e.putString("micIn", input.key)
                e.putString("micName", input.name)
            }
        }.apply()
        // Close the current ear before opening another.
        stop()
        if (src == "mic" || src == "device") resume(c) else {
            // Choosing songs also clears a shown refusal.
            state = State.OFF
            tell()
        }
    }

    /** Listening was refused: go back to songs and remember what was wanted. */
    fun refused(c: Context, wanted: String = "mic") {
        // resume() sees "songs" and does not reopen.
        prefs(c).edit().putString("source", "songs").apply()   // so nothing reopens it
        stop()
        refusedFor = wanted
        state = State.REFUSED
        tell()
    }

    // The source that was wanted when listening was refused.
    var refusedFor = "mic"
        private set

    // The application context, kept so stop() and readDevice() can reach the audio service.
    private var app: Context? = null

    fun resume(c: Context) {
        app = c.applicationContext
        val src = source(c)
        if (!listens(c)) {
            // Not listening. A refusal stays shown until something else replaces it.
            state = if (state == State.REFUSED) State.REFUSED else State.OFF
            tell(); return
        }
        // Already recording, or waiting for Bluetooth SCO: opening again would leave a second
        // recorder, or a second receiver and timeout.
        if (running || sco != null) return
        // A stand-in level needs no ear at all.
        if (fakeLevel != null) { state = State.ON; tell(); return }
        if (!granted(c)) {
            // Back to songs, which needs no permission; remember what was wanted.
            prefs(c).edit().putString("source", "songs").apply()
            refusedFor = src ?: "mic"; state = State.REFUSED; tell(); return
        }
        // STILL is checked before SHUT, so it wins when both apply.
        if (stillOf(c)) { state = State.STILL; tell(); return }
        if (!allowed(c)) { state = State.SHUT; tell(); return }
        if (src == "device") { openDevice(); return }

        // The input last picked, if the phone still has it; otherwise the phone's own
        // microphone, marked as fallen back.
        val pick = prefs(c).getString("micIn", "") ?: ""
        val all = inputs(c)
        val inp = all.firstOrNull { it.key == pick }
        val gone = inp == null && pick.isNotEmpty()
        // all.first() is always the phone's own entry, because inputs() adds it first. A missing
        // pick is marked FELL.
        open(c, inp ?: all.first(), fell = gone)
    }

    @Volatile var state = State.OFF
        private set
    fun live() = running && (state == State.ON || state == State.FELL)
    /** Is there an ear turned on at all - for mic or device source.*/
    fun listens(c: Context): Boolean {
        val s = source(c)
        return s == "mic" || s == "device"
    }

    private var rec: AudioRecord? = null
    private var thread: Thread? = null

    private val win = FloatArray(Heard.N)          // ring of the latest samples
    private var at = 0
    private val lock = Any()
    var rate = RATES[0]
        private set

    private var analyser: Heard.Analyser? = null
    private val seen = FloatArray(Heard.N)
    /** The microphone's side. */
    val over = Heard.Over()

    // Reading what the phone itself plays, off the output mix
    private var vis: Visualizer? = null
    private var dev = Heard.DEVICE_N               // the capture size the Visualizer gave
    private var devBytes = ByteArray(0)
    private var devPrev = ByteArray(0)
    private val devSeen = FloatArray(Heard.DEVICE_N)
    private val devOver = Heard.Over(Heard.Cycle())
    /** No good reading from the output mix for QUIET ms. */
    @Volatile var quiet = false; private set
    private var devOn = false                       // listening to the output mix, not a microphone
    private var goodAt = 0L                         // the last good reading
    private var madeAt = 0L                         // when the current Visualizer was made
    private var failedAt = 0L
    private var wait = FIRST                        // how long to wait before the next remake
    private var scoOn = false                       // Bluetooth SCO was started and must be stopped again
    private var comm = false                        // a communication device was set, 31+
    private var sco: BroadcastReceiver? = null
    internal var waitSco: Runnable? = null

    private fun open(c: Context, inp: Input, fell: Boolean) {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        state = State.STARTING; tell()
        if (inp.bluetooth) {
            // A Bluetooth microphone is reached as a communication device: on 31+
            // through setCommunicationDevice, before that through Bluetooth SCO.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // `comm` is true only if the device was set, so stop() clears only what was set.
                comm = inp.device?.let { am.setCommunicationDevice(it) } == true
                if (!comm) { fail(); return }
                record(c, inp, fell, MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            } else scoOld(c, am, inp, fell)
        } else record(c, inp, fell, MediaRecorder.AudioSource.MIC)
    }

    @Suppress("DEPRECATION")
    private fun scoOld(c: Context, am: AudioManager, inp: Input, fell: Boolean) {
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) {
                if (i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                    == AudioManager.SCO_AUDIO_STATE_CONNECTED && state == State.STARTING) {
                    waitSco?.let { main.removeCallbacks(it) }; waitSco = null
                    record(c, inp, fell, MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                }
            }
        }
        c.applicationContext.registerReceiver(r,
            IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        sco = r
        am.startBluetoothSco(); am.isBluetoothScoOn = true; scoOn = true
        // give up if SCO has not connected in time
        val time = Runnable { if (state == State.STARTING) { stop(); fail() } }
        waitSco = time; main.postDelayed(time, 4000)
    }

    @Suppress("DEPRECATION")
    private fun scoOff(am: AudioManager) {
        am.isBluetoothScoOn = false; am.stopBluetoothSco()
    }

    private fun fail() { state = State.FAILED; tell() }

    internal fun record(c: Context, inp: Input, fell: Boolean, audioSource: Int) {
        var r: AudioRecord? = null
        for (rt in RATES) {
            val min = AudioRecord.getMinBufferSize(rt, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) continue
            // At 48000 Hz a 20 ms chunk is 960 samples. The buffer asks for 960 * 4 * 2 = 7680
            // bytes, two bytes per 16-bit sample, or the device minimum if that is larger.
            val hop = rt * CHUNK_MS / 1000
            val candidate = try {
                AudioRecord(audioSource, rt, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, hop * BUFFER_CHUNKS * 2))
            } catch (ex: Exception) { continue }
            // A recorder that did not initialize is released before the next rate is tried.
            if (candidate.state != AudioRecord.STATE_INITIALIZED) { candidate.release(); continue }
            rate = rt; r = candidate; break
        }
        val good = r
        // stop() here releases the communication device or SCO that open() set up.
        if (good == null) { stop(); fail(); return }

        // With no device, the recorder keeps the system's default input.
        inp.device?.let { good.preferredDevice = it }
        // `rec` is not set yet, so stop() would not release this recorder. It is released here.
        try { good.startRecording() } catch (ex: Exception) { good.release(); stop(); fail(); return }
        rec = good
        analyser = Heard.Analyser(rate)
        over.reset()
        // Clear the ring so samples from an earlier session are not read.
        synchronized(lock) { win.fill(0f); at = 0 }
        // This must be set before the thread starts, or its loop exits at once.
        running = true

        val chunk = rate * CHUNK_MS / 1000
        val t = Thread({
            val pcm = ShortArray(chunk)
            while (running) {
                val n = good.read(pcm, 0, chunk)
                // A negative count is a read error. stop() and fail() are posted to the main
                // thread. The running check skips them if listening was already stopped.
                if (n < 0) { main.post { if (running) { stop(); fail() } }; break }
                synchronized(lock) {
                    // Samples are scaled to -1..1 by dividing by 32768, so -32768 becomes -1. `at`
                    // wraps, so the ring always holds the last 2048 samples.
                    for (k in 0 until n) { win[at] = pcm[k] / 32768f; at = (at + 1) % win.size }
                }
            }
        }, "lines-listen")
        // A daemon thread does not keep the process alive.
        t.isDaemon = true
        t.start()
        thread = t
        state = if (fell) State.FELL else State.ON
        tell()
    }

    // Listens to what the phone itself plays, through a Visualizer on the output mix.
    private fun openDevice() {
        state = State.STARTING; tell()
        val v = makeVis()
        if (v == null) { fail(); return }
        vis = v
        // The Visualizer reports its rate in milliHertz, so 44100000 becomes 44100. It never goes
        // below 8000.
        analyser = Heard.Analyser(maxOf(8000, v.samplingRate / 1000), dev)
        devOver.reset()
        // The QUIET and DEAD timers count from when the Visualizer was made, not from zero.
        goodAt = SystemClock.uptimeMillis(); madeAt = goodAt; failedAt = 0; wait = FIRST; quiet = false
        running = true
        devOn = true
        state = State.ON
        tell()
    }

    // A Visualizer on the output mix, or null if the phone will not give one.
    private fun makeVis(): Visualizer? {
        var v: Visualizer? = null
        try {
            // session 0: the output mix
            val x = Visualizer(0)
            try {
                x.enabled = false
                // Capped at DEVICE_N so the capture always fits devSeen.
                dev = Visualizer.getCaptureSizeRange()[1].coerceAtMost(Heard.DEVICE_N)
                x.captureSize = dev
                try { x.scalingMode = Visualizer.SCALING_MODE_NORMALIZED } catch (ex: RuntimeException) {}
                x.enabled = true
                devBytes = ByteArray(dev); devPrev = ByteArray(dev)
                v = x
            } catch (ex: Exception) { x.release() }
        } catch (ex: Exception) { v = null }
        return v
    }

    private fun dropVis() {
        // Each step has its own try, so release still runs if disabling throws.
        vis?.let { try { it.enabled = false } catch (ex: Exception) {}; try { it.release() } catch (ex: Exception) {} }
        // Zeroing the previous capture means the first wave from a new Visualizer counts as
        // changed.
        vis = null; devBytes.fill(0); devPrev.fill(0); devSeen.fill(0f)
    }

    /** One reading of the output mix into [loudness], or null when there is nothing
        live to read. */
    private fun readDevice(loudness: DoubleArray): Double? {
        val now = SystemClock.uptimeMillis()
        // A wave counts only if it is not flat and has changed since the last one.
        var real = false
        vis?.let { v ->
            val code = try { v.getWaveForm(devBytes) } catch (ex: Exception) { -1 }
            if (code == Visualizer.SUCCESS) {
                var moved = false; var going = false
                // `moved` means some byte differs from the first one, so the wave is not flat.
                // `going` means it differs from the last capture, so it is not a repeated buffer.
                for (i in 0 until dev) {
                    val b = devBytes[i]
                    if (b != devBytes[0]) moved = true
                    if (b != devPrev[i]) going = true
                }
                // Keep this capture to compare against the next one, whether or not it counted.
                System.arraycopy(devBytes, 0, devPrev, 0, dev)
                real = moved && going
            }
        }
        if (real) {
            goodAt = now; wait = FIRST
            if (quiet) { quiet = false; tell() }
            // The waveform bytes are unsigned with 128 as the centre. 0x80 becomes 0, 0xFF becomes
            // 127/128 and 0x00 becomes -1.
            for (i in 0 until dev) devSeen[i] = ((devBytes[i].toInt() and 0xFF) - 128) / 128f
            // the output-mix reading is shifted by DEVICE_DB
            val total = analyser?.read(devSeen, loudness) ?: return null
            // Only the first three loudness values get the shift. The value returned gets it too.
            for (i in 0 until 3) loudness[i] += Heard.DEVICE_DB
            // make the Visualizer again every eight seconds while it reads
            if (now - madeAt >= 8000) {
                dropVis()
                vis = makeVis(); madeAt = now
                vis?.let { analyser = Heard.Analyser(maxOf(8000, it.samplingRate / 1000), dev) }
            }
            return total + Heard.DEVICE_DB
        }
        // `quiet` only flips once, so listeners are told once and not on every read.
        if (!quiet && now - goodAt > QUIET) { quiet = true; tell() }
        // No good reading for a while while music plays: make the Visualizer again,
        // waiting longer after each try, up to RETRY.
        val am = app?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        if (now - goodAt > DEAD && now - failedAt > wait && am != null && runCatching { am.isMusicActive }.getOrDefault(false)) {
            dropVis()
            vis = makeVis(); failedAt = now; madeAt = now
            // The wait grows 3000, 6000, 12000, 24000, then stays at 30000. A good reading resets
            // it to FIRST.
            wait = minOf(RETRY, wait * 2)
            vis?.let { analyser = Heard.Analyser(maxOf(8000, it.samplingRate / 1000), dev) }
        }
        return null
    }

    fun stop() {
        running = false
        // The reading loop checks `running` after each chunk, so it normally ends within about one
        // 20 ms read.
        thread?.let { try { it.join(200) } catch (ex: Exception) {} }; thread = null
        rec?.let {
            try { it.stop() } catch (ex: Exception) {}
            it.release()
        }
        rec = null
        app?.let { cx ->
            val am = cx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (comm) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice(); comm = false }
            if (scoOn) { scoOff(am); scoOn = false }
            sco?.let { try { cx.unregisterReceiver(it) } catch (ex: Exception) {} }; sco = null
        }
        // Cancel the SCO timeout so it cannot fire after stop.
        waitSco?.let { main.removeCallbacks(it) }; waitSco = null
        synchronized(lock) { win.fill(0f); at = 0 }
        seen.fill(0f)   // the copy of the samples the analyser reads
        dropVis()
        devOn = false; quiet = false; over.reset()
        devOver.reset()
        // FAILED, REFUSED, SHUT and STILL survive stop(), so their message stays shown.
        if (state == State.ON || state == State.FELL || state == State.STARTING) state = State.OFF
    }

    /** The dance setting changed: stop when it is off, else try to listen again. */
    fun danceChanged(c: Context) {
        if (prefs(c).getString("dance", null) == "off") {
            stop()
            // SHUT is shown only when a source would otherwise listen.
            if (listens(c)) state = State.SHUT
            tell()
        } else resume(c)
    }

    /** The level at time t: from the stand-in when set, else from the output mix
        or the microphone. */
    fun now(t: Double = SystemClock.uptimeMillis().toDouble(), held: Boolean): Print.Song? {
        fakeLevel?.let { return if (held) null else it }
        if (!running) return null
        // The output mix is read only when a level is asked for.
        if (devOn) return devOver.now(t, held) { v -> readDevice(v) }
        val a = analyser ?: return null
        return over.now(t, held) { into ->
            synchronized(lock) {
                // Copy the ring oldest first: `at` is where the next sample will go, so it holds
                // the oldest one. With `at` = 5, seen[0] = win[5] and seen[2043] = win[0].
                for (i in 0 until seen.size) seen[i] = win[(at + i) % win.size]
            }
            a.read(seen, into)               // the latest samples, oldest first
        }
    }
}
