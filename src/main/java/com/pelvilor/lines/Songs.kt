package com.pelvilor.lines

/** Where the songs mount: each song key maps to the passage keys whose
 *  folds carry it. DANCES marks songs that dance.
 */
object Songs {
    const val DIR = "songs"
    val WHERE: Map<String, List<String>> = linkedMapOf("road" to listOf("gauge"), "tree" to listOf("leaf"),
        "note" to listOf("halt", "halt-2"))
    val DANCES = setOf("tree")

    /** Whether the song mounted at passage [key] is one that dances. */
    fun dancesWhere(key: String) =
        WHERE.entries.firstOrNull { key in it.value }?.key in DANCES
}
