package com.pelvilor.lines

import android.content.res.Configuration
import android.graphics.Color

/**
 * The app's two colour schemes, light and dark, as resolved colour ints.
 */
class Look(val dark: Boolean) {
    /**
     * The same flag picks paper and every colour below, so they always agree.
     */
    val paper: Paper = if (dark) Paper.DARK else Paper.BRIGHT
    val ground: Int = Color.parseColor(if (dark) "#0D0C0B" else "#FBFBF8")
    val text: Int = Color.parseColor(if (dark) "#D9DBE2" else "#15171F")
    val ink: Int = Color.parseColor(if (dark) "#9DB0F2" else "#2340A8")
    val soft: Int = Color.parseColor(if (dark) "#8E929E" else "#5A5F6E")
    /**
     * The rule colour is translucent: alpha 60 of 255 on dark, 36 on light.
     */
    val rule: Int = if (dark) Color.argb(60, 220, 220, 230) else Color.argb(36, 60, 50, 30)
    val card: Int = Color.parseColor(if (dark) "#17181C" else "#F3F1EA")

    companion object {
        const val BRIGHT = "bright"
        const val DARK = "dark"
        /** Follow the system's night mode. */
        const val PHONE = "phone"

        /**
         * Light for [BRIGHT], dark for [DARK], and the configuration's night
         * mode for any other [choice].
         */
        fun of(choice: String, config: Configuration): Look = Look(
            when (choice) {
                // PHONE and any unknown string follow the masked night bits; an undefined night
                // mode counts as light.
                BRIGHT -> false
                DARK -> true
                else -> config.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
            },
        )
    }
}
