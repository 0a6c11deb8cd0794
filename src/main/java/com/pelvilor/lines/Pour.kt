package com.pelvilor.lines

// Collects every line and answer a book can print, so that they can be measured.
object Pour {

    /** Every line a book can print: the node titles, every end and answer joined
     *  with every kind, the longest answers with the longest closings, and both
     *  sides of each reading. */
    fun says(b: Print.Book): List<String> {
        val r = b.road
        // Placeholders are filled here, so the lengths match the printed text.
        val kinds = r.KINDS.map { wide(it.t) }
        val answered = r.KINDS.flatMap { listOf(wide(it.ah), wide(it.ax)) }
        // The ends whose key is as long as a written path.
        val ends = b.ends.keys.filter { it.length == r.WRITTEN }.map { b.ends.getValue(it) }
        val out = mutableListOf<String>()
        // The node titles: once each.
        out += b.nodes.values.map { it.t }
        // Every end and every answer, joined with every kind.
        for (end in ends) for (kind in kinds) out += "$end ${r.BRIDGE} Milestone 4,503,599,627,370,495. $kind"
        // Answers take no bridge, unlike the ends above.
        for (ans in answered) for (kind in kinds) out += "$ans Milestone 4,503,599,627,370,495. $kind"
        // The four longest answers and the four longest closings, with every end.
        val longest = answered.sortedByDescending { it.length }.take(4)
        val closings = r.CLOSE.sortedByDescending { it.length }.take(4)
        // This gives 4 × 4 = 16 lines per end, when there are at least four answers and four
        // closings.
        for (ans in longest) for (closing in closings) for (end in ends)
            // getValue throws if the book has no "ask" entry.
            out += "$ans $closing ${r.RETURN} $end ${b.after.getValue("ask")}"
        // Both sides of each reading.
        for ((a, c) in b.readings.values) for (reply in listOf(a, c))
            // Readings are filled the same way in ordinary, so the two lists agree.
            out += reply.replace("{lines}", "three lines, three of them broken")
        return out
    }

    /** The lines of [says] without the ends and the closings. */
    fun ordinary(b: Print.Book): List<String> {
        val kinds = b.road.KINDS.map { wide(it.t) }
        val answered = b.road.KINDS.flatMap { listOf(wide(it.ah), wide(it.ax)) }
        val out = mutableListOf<String>()
        // The node titles: once each.
        out += b.nodes.values.map { it.t }
        // Every answer, joined with every kind.
        for (a in answered) for (kind in kinds) out += "$a Milestone 4,503,599,627,370,495. $kind"
        // Both sides of each reading.
        for ((a, c) in b.readings.values) for (reply in listOf(a, c))
            out += reply.replace("{lines}", "three lines, three of them broken")
        return out
    }

    /** Both options of every node and kind, then the five fixed replies, which
     *  are bare. */
    fun answers(b: Print.Book): List<Answer> {
        val out = mutableListOf<Answer>()
        for (n in b.nodes.values) { out += Answer(n.a, false); out += Answer(n.b, false) }
        for (k in b.road.KINDS) { out += Answer(wide(k.h), false); out += Answer(wide(k.x), false) }
        // Each of the five segments must be in `after`, or getValue throws. Bare answers always
        // count 0 pictures.
        for (seg in listOf("press", "down", "again", "keep", "what")) out += Answer(b.after.getValue(seg), true)
        return out
    }

    /**
     * A bare answer is one that pics never gives pictures to.
     */
    class Answer(val text: String, val bare: Boolean)

    /** The pictures picked for an answer's text, leaving out "stop" and keys
     *  starting with '#'; a bare answer has none. */
    fun pics(a: Answer): Int =
        if (a.bare) 0 else Icons.pick(a.text, 3).count { it.k != "stop" && it.k[0] != '#' }

    /** Fills in the `{n}`, `{m}` and `{side}` placeholders. */
    private fun wide(t: String): String = t.replace("{n}", "11").replace("{m}", "6").replace("{side}", "right")
}
