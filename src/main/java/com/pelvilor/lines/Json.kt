/*
 * Turns JSON text into plain Kotlin values and turns those values back into a short display
 * string. parse gives the text to a Parser, whose one cursor, position, is moved forward by every
 * reading method. value() looks at the next non-space character and hands off to the object,
 * array, string, literal or number reader, which call value() again for nested items. show walks
 * lists, maps and Doubles recursively.
 */
package com.pelvilor.lines

import kotlin.math.abs
import kotlin.math.floor

/**
 * A small JSON reader. Arrays become lists, objects maps in written order,
 * strings Strings, numbers Doubles, booleans Booleans, null null.
 */
object Json {
    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.skipWhitespace()
        // The cursor must end exactly at the end of the text, so "1 2" stops after the 1 and fails
        // here with IllegalArgumentException.
        require(p.position == text.length) { "trailing text at ${p.position}" }
        return v
    }

    /** Compact text for a parsed value: strings quoted, whole doubles without a fraction. */
    fun show(v: Any?): String = when (v) {
        // Whole doubles below 1e15 print as a Long, so 3.0 shows as 3, while 2.5 and 1e20 keep
        // Double.toString. Only newlines are escaped inside strings, and map keys print without
        // quotes.
        null -> "null"
        is String -> "\"${v.replace("\n", "\\n")}\""
        is Double -> if (v == floor(v) && abs(v) < 1e15) v.toLong().toString() else v.toString()
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { (k, x) -> "$k: ${show(x)}" }
        is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
        else -> v.toString()
    }

    private class Parser(private val source: String) {
        var position = 0

        fun skipWhitespace() {
            while (position < source.length && source[position].isWhitespace()) position++
        }

        fun value(): Any? {
            skipWhitespace()
            // Reading past the end throws StringIndexOutOfBoundsException, so empty or cut-off
            // input fails here instead of returning a value.
            return when (val c = source[position]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> readLiteral("true", true)
                'f' -> readLiteral("false", false)
                'n' -> readLiteral("null", null)
                else -> if (c == '-' || c.isDigit()) num() else throw IllegalStateException("unexpected '$c' at $position")
            }
        }

        private fun readLiteral(w: String, v: Any?): Any? {
            require(source.startsWith(w, position)) { "bad literal at $position" }
            position += w.length
            return v
        }

        private fun num(): Double {
            val start = position
            while (position < source.length && (source[position].isDigit() || source[position] in "+-.eE")) position++
            return source.substring(start, position).toDouble()
        }

        private fun str(): String {
            val sb = StringBuilder()
            position++                                   // opening quote
            while (true) {
                val c = source[position++]
                if (c == '"') break
                if (c != '\\') { sb.append(c); continue }
                when (val e = source[position++]) {
                    '"' -> sb.append('"')
                    '\\' -> sb.append('\\')
                    'n' -> sb.append('\n')
                    't' -> sb.append('\t')
                    'r' -> sb.append('\r')
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000C')
                    'u' -> { sb.append(source.substring(position, position + 4).toInt(16).toChar()); position += 4 }
                    else -> sb.append(e)
                }
            }
            return sb.toString()
        }

        private fun arr(): List<Any?> {
            val out = mutableListOf<Any?>()
            position++
            skipWhitespace()
            if (source[position] == ']') { position++; return out }
            while (true) {
                out += value()
                skipWhitespace()
                // The character after each element is used up: ']' ends the list, and any other
                // character is taken as the separator.
                if (source[position++] == ']') return out
            }
        }

        private fun obj(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            position++
            skipWhitespace()
            if (source[position] == '}') { position++; return out }
            while (true) {
                skipWhitespace()
                val key = str()
                skipWhitespace()
                require(source[position++] == ':') { "expected ':' at $position" }
                // LinkedHashMap keeps keys in the order first seen, and a repeated key replaces
                // the value but keeps its first place.
                out[key] = value()
                skipWhitespace()
                if (source[position++] == '}') return out
            }
        }
    }
}
