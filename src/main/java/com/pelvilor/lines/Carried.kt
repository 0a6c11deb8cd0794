package com.pelvilor.lines

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * A carried register travels inside the APK, in an APK Signing Block entry under [ID].
 */
object Carried {
    /** Id of the APK Signing Block entry that holds the carried register. */
    const val ID = 0x4C494E45

    const val DONE = "carried"      // hash and length of the last payload taken
    const val LAST_N = "carried-n"  // the carried count merged last time
    const val LAST_T0 = "carried-t0"// the carried root merged last time

    const val RUNES = "runes"
    /** The most runes kept. */
    const val RUNES_MAX = 300

    /**
     * Finds the carried-register entry in the APK Signing Block of a file of [length] bytes,
     * read through [at] (offset, count). Answers null when there is none or a read fails.
     */
    fun find(length: Long, at: (Long, Int) -> ByteArray): String? {
        try {
            // The end record is 22 bytes plus a comment of at most 0xFFFF bytes, so only that tail
            // can hold it.
            val tail = min(length, 22L + 0xFFFF).toInt()
            val buf = ByteBuffer.wrap(at(length - tail, tail)).order(ByteOrder.LITTLE_ENDIAN)
            var eocd = -1
            // The scan runs from the end backward, so the record nearest the end is the one taken.
            for (i in tail - 22 downTo 0) if (buf.getInt(i) == 0x06054B50) { eocd = i; break }
            if (eocd < 0) return null
            // The offset is an unsigned 32-bit field, widened so it never turns negative.
            val cdOffset = buf.getInt(eocd + 16).toLong() and 0xFFFFFFFFL
            if (cdOffset < 32) return null
            // The 24 bytes before the central directory are the block's trailing 8-byte size and
            // its 16-byte magic.
            val magic = at(cdOffset - 24, 24)
            if (String(magic, 8, 16, Charsets.US_ASCII) != "APK Sig Block 42") return null
            val blockSize = ByteBuffer.wrap(magic).order(ByteOrder.LITTLE_ENDIAN).long
            // The size field leaves out the block's leading 8-byte size copy. A size of 4096 means
            // 4104 bytes ending at cdOffset.
            val blockStart = cdOffset - blockSize - 8
            if (blockSize < 24 || blockStart < 0 || blockSize > 0x7FFFFFFF) return null
            // The pairs lie between the leading size and the trailing size and magic.
            val pairs = ByteBuffer.wrap(at(blockStart + 8, (blockSize - 24).toInt())).order(ByteOrder.LITTLE_ENDIAN)
            // Each pair holds at least an 8-byte length and a 4-byte id.
            while (pairs.remaining() >= 12) {
                val len = pairs.long
                // A pair whose length outruns the block ends the search.
                if (len < 4 || len > pairs.remaining()) return null
                val id = pairs.int
                // len covers the id as well as the value.
                val value = ByteArray((len - 4).toInt()).also { pairs.get(it) }
                if (id == ID) return String(value, Charsets.UTF_8)
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }
    fun find(bytes: ByteArray): String? = find(bytes.size.toLong()) { off, len ->
        bytes.copyOfRange(off.toInt(), off.toInt() + len)
    }

    class Entry(val lines: String?, val runes: List<String>)

    /**
     * Shape: {"v":1,"lines":...,"runes":[...]}. Both fields are optional and runes that do not
     * decode are dropped; anything else answers null.
     */
    fun parse(s: String?): Entry? {
        val o = (try { s?.let(Json::parse) } catch (e: Exception) { null }) as? Map<*, *> ?: return null
        /**
         * Any version other than exactly 1.0, including a missing one, answers null.
         */
        if (o["v"] != 1.0) return null
        val lines = o["lines"] as? String
        val runes = (o["runes"] as? List<*>)?.filterIsInstance<String>()
            ?.filter { Runes.decode(it) != null } ?: emptyList()
        if (lines == null && runes.isEmpty()) return null  // a carried entry with nothing in it
        return Entry(lines, runes)
    }

    /**
     * Folds [carried] into [held]: paths join, counts add, and a held root keeps the earlier
     * of the two. [now] is the clock both records are built with.
     */
    fun merge(tree: Tree, now: () -> Double, held: String?, carried: String, lastN: Long, lastT0: Double?): Merged {
        val received = Record(tree, now).also { it.load(carried) }
        val into = Record(tree, now).also { it.load(held) }
        val hasHeld = held != null
        // The same carried root only adds what it grew since the last merge, so it is never
        // counted twice.
        val delta = if (lastT0 == received.t0) max(0L, received.n - lastN) else received.n
        // Two different open paths would otherwise lose the carried one, so it is kept as a
        // finished path.
        into.paths = into.paths + received.paths +
            (if (into.cur.isNotEmpty() && received.cur.isNotEmpty() && received.cur != into.cur) listOf(received.cur)
            else emptyList())
        if (into.cur.isEmpty()) into.cur = received.cur
        into.n += delta
        // With nothing held, into.t0 comes from an empty load, so only the carried root counts.
        into.t0 = if (hasHeld) min(into.t0, received.t0) else received.t0
        // The carried count and root become lastN and lastT0 for the next merge.
        return Merged(into.write(), received.n, received.t0)
    }

    class Merged(val raw: String, val lastN: Long, val lastT0: Double)

    /** Union, held first, never past [RUNES_MAX]. */
    fun runes(held: List<String>, carried: List<String>): List<String> =
        (held + carried).distinct().take(RUNES_MAX)

    fun readRunes(s: String?): List<String> {
        val o = try { s?.let(Json::parse) } catch (e: Exception) { null }
        return (o as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    }

    fun writeRunes(l: List<String>): String = l.joinToString(",", "[", "]") { "\"$it\"" }
}
