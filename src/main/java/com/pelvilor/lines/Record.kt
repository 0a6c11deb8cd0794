package com.pelvilor.lines

// What is remembered of the drawing: the paths drawn, the path in progress, a
// count and a start time, kept as a small versioned JSON object.

class Record(val tree: Tree, val now: () -> Double) {

    // The paths drawn so far, each as a string the tree accepts.
    var paths: List<String> = listOf()

    // The path in progress; empty when there is none.
    var cur: String = ""

    // A count kept with the record.
    var n: Long = 0

    // When the current line's clock began, as read from `now`.
    var t0: Double = 0.0

    /**
     * A record that is never loaded still has a start time.
     */
    init { t0 = now() }

    fun fresh() { paths = listOf(); cur = ""; n = 0; t0 = now() }

    fun load(raw: String?) { if (!read(raw)) fresh() }

    // Returns false for anything it does not understand, so the record starts
    // fresh instead.
    private fun read(raw: String?): Boolean {
        // Bad JSON, null input or a non-object all give false.
        val o = raw?.let { runCatching { Json.parse(it) }.getOrNull() } as? Map<*, *> ?: return false
        // The version must equal the Double 1.0. An Int 1 would not be equal.
        if (o["v"] != 1.0 || o["paths"] !is List<*>) return false

        // Only strings the tree accepts are kept, at most 300 of them.
        paths = (o["paths"] as List<*>).filterIsInstance<String>()
            .filter { tree.clean(it) }.take(300)

        // The path in progress: empty, or a string the tree accepts.
        val c = o["cur"]
        // Anything else, including a rejected string, leaves no path in progress.
        cur = if (c == "" || (c is String && tree.clean(c))) c as String else ""
        // Missing, zero, negative and NaN counts read as 0, and fractions are floored: 3.7 becomes
        // 3.
        n = (o["n"] as? Double)?.takeIf { it > 0 }?.let { kotlin.math.floor(it) }?.toLong() ?: 0L

        // The clock: a missing entry starts now, null and false read as 0, true
        // as 1, a number as itself, anything else starts now.
        t0 = if (!o.containsKey("t0")) now() else when (val v = o["t0"]) {
            null, false -> 0.0
            true -> 1.0
            else -> if (v is Double && !v.isNaN()) v else now()
        }
        return true
    }

    // Sorts the paths and the path in progress longest first and drops every
    // one that is a prefix of a path already kept.
    fun tidy() {
        val lines = paths + (if (cur.isNotEmpty()) listOf(cur) else listOf())
        // Ties are broken alphabetically, so the order is the same every time.
        val longest = lines.sortedWith { a, b ->
            if (b.length != a.length) b.length - a.length else a.compareTo(b)
        }
        val kept = mutableListOf<String>()
        // Longest first, a prefix always comes after its extension and is dropped, as are
        // duplicates: "ab", "abc", "b" keep "abc" and "b".
        for (l in longest) if (kept.none { it.startsWith(l) }) kept += l
        paths = kept
    }

    // Written with a versioned shape (`v:1`), after tidying.
    fun write(): String {
        // Tidying first means no stored path is a prefix of another; the path in progress is
        // stored apart, as cur, so it leaves the paths again.
        tidy(); paths = paths - cur
        return "{\"v\":1,\"paths\":[${paths.joinToString(",") { "\"$it\"" }}]," +
            "\"cur\":\"$cur\",\"n\":$n,\"t0\":${Js.str(t0)}}"
    }

    // How many paths reach the tree's full depth.
    fun found(): Int = paths.count { it.length == tree.DEPTH }

    // The paths drawn, and the one in progress if there is one.
    fun drawn(): List<String> = paths + (if (cur.isNotEmpty()) listOf(cur) else listOf())
}
