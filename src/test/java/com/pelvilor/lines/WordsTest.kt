package com.pelvilor.lines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the words: every line Pour gathers from the shipped book, and the app's wording over the note. */
class WordsTest {
    private val book = Host.shipped().book

    @Test
    fun pourGathersEveryLineTheShippedBookCanPrintWithItsPlaceholdersFilled() {
        val kinds = book.road.KINDS.size
        val tags = book.ends.keys.count { it.length == book.road.WRITTEN }
        val says = Pour.says(book)
        assertEquals(book.nodes.size + tags * kinds + 2 * kinds * kinds + 16 * tags + 2 * book.readings.size, says.size)
        assertTrue(says.containsAll(Pour.ordinary(book)))
        assertTrue(says.filter { '{' in it }.toString(), says.none { '{' in it })
        val answers = Pour.answers(book)
        assertEquals(2 * book.nodes.size + 2 * kinds + 5, answers.size)
        assertEquals(List(5) { 0 }, answers.takeLast(5).map { Pour.pics(it) })
        assertTrue(answers.none { '{' in it.text })
        // Stops and numbers aren't pictures, and a bare answer has none.
        assertEquals(2, Pour.pics(Pour.Answer("A house. 12 trees.", false)))
        assertEquals(0, Pour.pics(Pour.Answer("A house. 12 trees.", true)))
    }

    @Test
    fun theNoteTakesTheAppsWordingRunByRun() {
        val words = { r: Pair<String, String?> -> r.second }
        val make = { s: String -> "t" to s }
        assertEquals(listOf("t" to Copy.NOTE_WHOLE.getValue(11)), Copy.note(11, listOf("t" to "anything"), words, make))
        // Both edits of a paragraph apply in turn, every time in the first run that holds them; a run without words is kept.
        val same = "The page works out the same proportion"
        val button = "(The button on this page that cuts a tree down was already here when I picked it.)"
        val runs = listOf("a" to null, "t" to "$same, and $same.", "t" to button, "t" to same)
        assertEquals(listOf("a" to null, "t" to "The app works out the same proportion, and The app works out the same proportion.",
            "t" to Copy.NOTE_EDITS[2].new, "t" to same), Copy.note(3, runs, words, make))
        assertEquals(listOf("t" to "x", "t" to " " + Copy.NOTE_ADD.getValue(6)), Copy.note(6, listOf("t" to "x"), words, make))
        assertEquals(listOf("t" to "x"), Copy.note(1, listOf("t" to "x"), words, make))
        val gauge = Copy.SONG_EDITS[0]
        assertEquals(listOf("t" to gauge.new, "t" to gauge.old), Copy.songNote("gauge", listOf("t" to gauge.old, "t" to gauge.old), words, make))
        assertEquals(listOf("t" to gauge.old), Copy.songNote("none", listOf("t" to gauge.old), words, make))

        // What the edits look for must stand once in its paragraph, inside one run.
        val note = List(12) { p -> Copy.NOTE_EDITS.filter { it.p == p }.map { it.old } }
        assertEquals(emptyList<String>(), Copy.misses(note))
        val twice = note.toMutableList().also { it[1] = it[1] + it[1] }
        val split = note.toMutableList().also { it[10] = listOf(it[10][0].take(9), it[10][0].drop(9)) }
        assertEquals(listOf("note 1: ${Copy.NOTE_EDITS[0].old}"), Copy.misses(twice))
        assertEquals(listOf("note 10: ${Copy.NOTE_EDITS[4].old}"), Copy.misses(split))
        val songs = Copy.SONG_EDITS.associate { it.key to listOf(it.old, null) }
        assertEquals(emptyList<String>(), Copy.songMisses(songs))
        assertEquals(listOf("song halt: ${Copy.SONG_EDITS[2].old}"), Copy.songMisses(songs - "halt"))
    }
}
