package com.pelvilor.lines

/** The road as a deterministic function of what was written. No stored graph:
 *  any point is computed from its own path. The hash is FNV-1a in 32-bit int
 *  ops with a final mix, so the same path always gives the same road. */
class Road(val words: Words) {
    val WRITTEN = words.written
    val DEPTH = words.depth
    val KINDS = words.kinds
    val CLOSE = words.close
    val BRIDGE = words.bridge
    val RETURN = words.ret
    class Kind(val t: String, val h: String, val x: String, val xm: Char, val ah: String, val ax: String)
    class Words(val written: Int, val depth: Int, val kinds: List<Kind>, val close: List<String>, val bridge: String, val ret: String)
    data class Fork(val t: String, val a: String, val b: String, val ma: Char, val mb: Char, val n: Long)

    companion object {
        fun h(str: String): Long {
            var h = -0x7ee3623b
            for (ch in str) { h = h xor ch.code; h *= 0x01000193 }
            h = h xor (h ushr 15); h *= -2048144777; h = h xor (h ushr 13)
            // Masking to unsigned 32 bits keeps every hash non-negative, so each `% n` below gives
            // an index in 0 until n.
            return h.toLong() and 0xffffffffL
        }
        /** The path as a binary number, prefixed by '1' — its address in the tree. */
        fun number(path: String): Long {
            var n = 1L
            // For example "ab" gives 1, then 2, then 5; the leading 1 keeps "a" and "aa" apart.
            for (c in path) n = n * 2 + (if (c == 'b') 1 else 0)
            return n
        }
    }

    private val memo = HashMap<String, Int>()

    /** What this place is, derived from the kinds above it: a kind already met
     *  at one of the nearest places on the way down is skipped. Memoized. */
    fun kind(path: String): Int {
        if (path.length < WRITTEN) return -1
        memo[path]?.let { return it }
        val n = KINDS.size
        // Each property hashes the path with its own suffix letter, so kind, side, counts and
        // closing line vary independently for one path.
        val first = (h(path + "k") % n).toInt()
        val met = HashSet<Int>()
        var j = 1
        // Only the nearest n-1 places at or past WRITTEN are collected, so at most n-1 kinds are
        // met and the probe below always finds a free one.
        while (j < n && path.length - j >= WRITTEN) {
            met.add(kind(path.substring(0, path.length - j))); j++
        }
        var k = first
        while (k in met) k = (k + 1) % n
        // Dropping the whole cache bounds memory; entries are rebuilt on demand by the recursion.
        if (memo.size > 4000) memo.clear()
        memo[path] = k
        return k
    }
    fun holdsFirst(path: String) = (h(path + "s") and 1L) == 1L
    fun fill(text: String, path: String): String = text
        .replace("{n}", "${3 + h(path + "n") % 9}")
        .replace("{m}", "${2 + h(path + "m") % 5}")
        .replace("{side}", if ((h(path + "d") and 1L) != 0L) "left" else "right")

    fun made(path: String) = path.length in WRITTEN until DEPTH
    fun fork(path: String): Fork? {
        if (!made(path)) return null
        val k = KINDS[kind(path)]
        val a = holdsFirst(path)
        return Fork(fill(k.t, path),
            fill(if (a) k.h else k.x, path),
            fill(if (a) k.x else k.h, path),
            if (a) 'h' else k.xm,
            if (a) k.xm else 'h',
            number(path))
    }
    /** The mark of the branch the last step took, or null where no fork was made. */
    fun mark(path: String): Char? {
        val parent = path.substring(0, maxOf(0, path.length - 1))
        if (!made(parent)) return null
        // The 'h' mark goes to whichever branch holds the kind's h text; holdsFirst puts it on
        // 'a'.
        return if ((path.last() == 'a') == holdsFirst(parent)) 'h' else KINDS[kind(parent)].xm
    }
    /** The words for the place the last step of the path led to. */
    fun after(path: String): String {
        val parent = path.substring(0, maxOf(0, path.length - 1))
        if (!made(parent)) return ""
        val k = KINDS[kind(parent)]
        return fill(if ((path.last() == 'a') == holdsFirst(parent)) k.ah else k.ax, parent)
    }
    /** The closing line for this path. */
    fun close(path: String) = CLOSE[(h(path + "c") % CLOSE.size).toInt()]
}
