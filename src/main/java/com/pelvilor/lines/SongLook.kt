package com.pelvilor.lines

/** Colors and faces handed to each song card. */
class SongLook(
    val ink: Int, val soft: Int, val text: Int, val rule: Int,
    val ground: Int, val type: Type
)
