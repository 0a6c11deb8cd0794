/*
 * Checks what is stored. Json parsing, including escapes and rejection of trailing text, comes
 * first. A Record's load keeps only valid fields and writes a tidied form back, and the carried
 * register is found in an APK signing block. Merges take only the growth since the last carried
 * counts. Record takes a clock lambda, which supplies t0 when the stored value lacks one.
 */
package com.pelvilor.lines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of what is kept: Json, Record and the carried register. */
class StoreTest {
    private val tree = Host.shipped().tree

    @Test
    fun jsonReadsValuesEscapesAndRejectsTrailingText() {
        assertEquals(mapOf("a" to listOf(1.0, -2.5e3, true, null), "b" to "q\"\\\n\u00e9/"),
            Json.parse(""" { "a": [1, -2.5e3, true, null], "b": "q\"\\\n\u00e9\/" } """))
        assertEquals(emptyList<Any>(), Json.parse("[ ]"))
        // With a repeated key, the last one wins.
        assertEquals(mapOf("k" to 2.0), Json.parse("""{"k":1,"k":2}"""))
        // Trailing text, a partial literal and empty input each throw.
        for (bad in listOf("1 2", "{\"a\":1} x", "tru", "")) {
            assertTrue(bad, runCatching { Json.parse(bad) }.isFailure)
        }
    }

    @Test
    fun aRecordLoadsOnlyWhatItUnderstands() {
        val r = Record(tree) { 77.0 }
        // Only "ab" survives: "ac" has a foreign letter, "" is empty, 7 is not a string, and 53
        // letters is too long. n = 3.7 truncates to 3.
        r.load("""{"v":1,"paths":["ab","ac","",7,"${"a".repeat(53)}"],"cur":"ba","n":3.7,"t0":12}""")
        assertEquals(listOf("ab"), r.paths)
        assertEquals("ba", r.cur)
        assertEquals(3L, r.n)
        assertEquals(12.0, r.t0, 0.0)
        // A bad cur resets to "" and a negative n to 0. A null t0 gives 0 and true gives 1, and a
        // missing t0 falls back to the clock's 77.
        for ((raw, t0) in listOf("""{"v":1,"paths":[],"cur":"x","n":-2,"t0":null}""" to 0.0,
            """{"v":1,"paths":[],"t0":true}""" to 1.0, """{"v":1,"paths":[]}""" to 77.0)) {
            r.load(raw)
            assertEquals("", r.cur); assertEquals(0L, r.n); assertEquals(t0, r.t0, 0.0)
        }
        // Anything else starts fresh: bad JSON, another version, paths that are no list.
        for (raw in listOf("{", """{"v":2,"paths":[]}""", """{"v":1,"paths":"ab"}""", null)) {
            // Setting paths first means an empty result proves the load reset them.
            r.paths = listOf("a"); r.load(raw)
            assertEquals(emptyList<String>(), r.paths)
        }
    }

    @Test
    fun aRecordTidiesPrefixesAwayAndWritesWhatItReads() {
        val r = Record(tree) { 5.0 }
        // Writing drops duplicates and any path that is a prefix of another: "ab" lies inside
        // "abb", and "b" inside "ba".
        r.paths = listOf("ab", "abb", "b", "b", "ba"); r.cur = "a"; r.n = 4
        val raw = r.write()
        assertEquals(listOf("abb", "ba"), r.paths)
        val back = Record(tree) { 0.0 }.also { it.load(raw) }
        assertEquals(r.paths, back.paths); assertEquals("a", back.cur); assertEquals(4L, back.n); assertEquals(5.0, back.t0, 0.0)
        // drawn lists the paths and then cur.
        assertEquals(listOf("abb", "ba", "a"), back.drawn())
    }

    @Test
    fun theCarriedEntryIsFoundParsedAndMergedOnce() {
        val payload = """{"v":1,"lines":"x","runes":["a080261Rz","zz"]}"""
        assertEquals(payload, Carried.find(Host.apk(payload.toByteArray())))
        // All-zero bytes hold no end record, so nothing is found.
        assertNull(Carried.find(ByteArray(100)))
        // With bytes lost before it, the end record points past the signing block's magic.
        assertNull(Carried.find(Host.apk(payload.toByteArray()).let { it.copyOfRange(8, it.size) }))
        // "zz" is not a valid rune and is dropped.
        assertEquals(listOf("a080261Rz"), Carried.parse(payload)!!.runes)
        assertNull(Carried.parse("""{"v":2,"lines":"x"}"""))
        // A payload without lines is rejected.
        assertNull(Carried.parse("""{"v":1,"runes":["zz"]}"""))

        val carried = """{"v":1,"paths":["ab"],"cur":"b","n":5,"t0":9}"""
        // Passing 0 and null means nothing was merged before. Paths join as a union that includes
        // the carried cur "b", n adds 2 + 5 = 7, and the earlier t0 of 9 wins.
        val first = Carried.merge(tree, { 0.0 }, """{"v":1,"paths":["aa"],"cur":"a","n":2,"t0":20}""", carried, 0, null)
        val held = Record(tree) { 0.0 }.also { it.load(first.raw) }
        assertEquals(listOf("aa", "ab", "b"), held.paths.sorted())
        assertEquals(7L, held.n); assertEquals(9.0, held.t0, 0.0)
        // The same carried root again adds only what it grew since.
        val grown = """{"v":1,"paths":["ab"],"cur":"b","n":6,"t0":9}"""
        // The last merge's counts are passed in, so only the growth from 5 to 6 is added: 7 + 1 =
        // 8.
        val second = Carried.merge(tree, { 0.0 }, first.raw, grown, first.lastN, first.lastT0)
        assertEquals(8L, Record(tree) { 0.0 }.also { it.load(second.raw) }.n)
        // Runes merge in order, with duplicates kept once.
        assertEquals(listOf("a", "b", "c"), Carried.runes(listOf("a", "b"), listOf("b", "c")))
        // 400 runes are capped at RUNES_MAX.
        assertEquals(Carried.RUNES_MAX, Carried.runes((1..400).map { "$it" }, emptyList()).size)
    }
}
