package com.syvonix.finochat.repository

import android.content.Context
import com.syvonix.finochat.sdkcommon.R

/**
 * The themes and font sizes the user can choose; apply lays the chosen ones over a context's theme.
 */
object ThemeKit {

    /**
     * Theme styles by the name the theme settings list shows, in that list's order; the first is
     * the default.
     */
    val themeMap: Map<String, Int> = linkedMapOf(
        "经典蓝" to R.style.Theme_Blue,
        "中国红" to R.style.Theme_Red,
        "翡翠绿" to R.style.Theme_Green
    )

    /**
     * Font size styles from small to extra large, indexed by Preferences.fontStyle; 1 is the
     * standard size.
     */
    val fontStyles: List<Int> = listOf(
        R.style.FontSize_Small,
        R.style.FontSize_Standard,
        R.style.FontSize_Large,
        R.style.FontSize_ExtraLarge
    )

    /**
     * The key of the chosen theme; the first theme while none (or an unknown one) is stored.
     */
    val currentTheme: String
        get() = Preferences.currentThemeKey.takeIf { themeMap.containsKey(it) } ?: themeMap.keys.first()

    /**
     * Forces the chosen theme's colours and the chosen font size onto the context's theme.
     */
    fun apply(context: Context) {
        context.theme.applyStyle(themeMap.getValue(currentTheme), true)
        context.theme.applyStyle(fontStyles[Preferences.fontStyle], true)
    }
}
