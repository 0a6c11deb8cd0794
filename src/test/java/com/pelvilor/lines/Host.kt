package com.pelvilor.lines

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** What the tests do as a user would: open the app, find words and views, tap, answer. */
object Host {
    fun open(walk: Boolean = false): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent().putExtra(MainActivity.WALK, walk)).setup().get()

    /** The shipped story, read straight from the assets. */
    fun shipped() = Story(JSONObject(File("src/main/assets/story.json").readText()))

    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> find(a: MainActivity): T = views(a.window.decorView).filterIsInstance<T>().first()

    /** The shown TextView whose words start with [text]. */
    fun text(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.isShown && it.text.toString().startsWith(text) }

    fun has(root: View, text: String) = views(root).any { it is TextView && it.isShown && it.text.toString().contains(text) }

    fun tap(root: View, text: String) { text(root, text).performClick(); idle() }

    fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Taps answer [c] on the walk's card, where its button is drawn. */
    fun answer(p: PrintView, c: Char) {
        val card = p.card!!
        val dp = p.dp
        val rule = card.h - card.twoH - card.pad * 0.55
        val x = if (card.stacked || c == 'a') card.w / 4 else card.w * 3 / 4
        val y = rule + if (card.stacked) card.twoH * (if (c == 'a') 0.25 else 0.75) else card.twoH / 2
        val px = ((x + (p.width / dp - card.w) / 2) * dp).toFloat()
        val py = ((y + p.cardTop()) * dp).toFloat()
        touch(p, MotionEvent.ACTION_DOWN, px, py)
        touch(p, MotionEvent.ACTION_UP, px, py)
        idle()
    }

    /** The answer on [path]'s fork whose branch holds a line ('h'). */
    fun holding(print: Print, path: String): Char =
        if (print.tree.mark(path + 'a', print.TAGS) == 'h') 'a' else 'b'

    /** A file shaped as an APK: some entries, a signing block holding [value] under Carried.ID, the end record. */
    fun apk(value: ByteArray): ByteArray {
        val pair = ByteBuffer.allocate(12 + value.size).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(4L + value.size).putInt(Carried.ID).put(value).array()
        val size = pair.size + 24L
        val block = ByteBuffer.allocate(pair.size + 32).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(size).put(pair).putLong(size).put("APK Sig Block 42".toByteArray()).array()
        val entries = ByteArray(40) { 7 }
        val end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x06054B50).putInt(0).putInt(0).putInt(0).putInt(entries.size + block.size).putShort(0).array()
        return entries + block + end
    }
}
