/*
 * Reads the carried entry straight from the installed APK file, then marks it in prefs by hash and
 * length so the same payload is skipped on later calls. Carried lines are merged into the register
 * stored under key, and carried runes are added to the stored rune list. Every write, the mark
 * included, goes through one editor applied once at the end.
 */
package com.pelvilor.lines

import android.content.Context
import android.content.SharedPreferences
import java.io.RandomAccessFile

object CarriedPhone {
    /**
     * Takes the carried entry from this install's APK. A payload already taken (same hash and
     * length) is skipped. Answers whether a readable entry was taken.
     */
    fun take(c: Context, prefs: SharedPreferences, tree: Tree, key: String): Boolean {
        val raw = try {
            RandomAccessFile(c.applicationInfo.sourceDir, "r").use { src ->
                Carried.find(src.length()) { off, len ->
                    ByteArray(len).also { src.seek(off); src.readFully(it) }
                }
            }
        } catch (e: Exception) {
            null
        } ?: return false
        // A 40-character payload whose hash is 0x1f gives "1f:40".
        val extent = Integer.toHexString(raw.hashCode()) + ":" + raw.length
        if (extent == prefs.getString(Carried.DONE, null)) return false
        val entry = Carried.parse(raw)
        // The mark is saved even when parsing fails, so a payload that cannot be parsed is not
        // read again.
        prefs.edit().putString(Carried.DONE, extent).also { e ->
            entry?.lines?.let {
                // The root is stored as the raw bits of a double. If it is absent, null goes to
                // merge, which then adds the whole carried count.
                val t0 = if (prefs.contains(Carried.LAST_T0))
                    java.lang.Double.longBitsToDouble(prefs.getLong(Carried.LAST_T0, 0L)) else null
                val merged = Carried.merge(tree, { System.currentTimeMillis().toDouble() }, prefs.getString(key, null),
                    it, prefs.getLong(Carried.LAST_N, 0), t0)
                e.putString(key, merged.raw).putLong(Carried.LAST_N, merged.lastN)
                    .putLong(Carried.LAST_T0, java.lang.Double.doubleToRawLongBits(merged.lastT0))
            }
            if (entry != null && entry.runes.isNotEmpty()) e.putString(
                Carried.RUNES,
                Carried.writeRunes(Carried.runes(Carried.readRunes(prefs.getString(Carried.RUNES, null)), entry.runes))
            )
        }.apply()
        return entry != null
    }

    /** Every stored rune that decodes to a glyph. */
    fun own(prefs: SharedPreferences): List<Runes.Glyph> = Carried.readRunes(prefs.getString(Carried.RUNES, null))
        .mapNotNull(Runes::decode)
}
