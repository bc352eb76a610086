package com.bravodor.ui.theme

import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import com.bravodor.R

enum class ThemeColor constructor(@ColorRes val colorRes: Int, @StyleRes val styleRes: Int) {
    RED(R.color.md_red_500, R.style.AppThemeRed),
    PINK(R.color.md_pink_500, R.style.AppThemePink),
    PURPLE(R.color.md_purple_500, R.style.AppThemePurple),
    DEEP_PURPLE(R.color.md_deep_purple_500, R.style.AppThemeDeepPurple),
    INDIGO(R.color.md_indigo_500, R.style.AppThemeIndigo),
    BLUE(R.color.md_blue_500, R.style.AppThemeBlue),
    LIGHT_BLUE(R.color.md_light_blue_500, R.style.AppThemeLightBlue),
    CYAN(R.color.md_cyan_500, R.style.AppThemeCyan),
    /**
     * TEAL pairs the app's primary color with the base AppTheme. ThemeFragment falls back to
     * AppTheme when no theme is saved, so TEAL shows as selected by default.
     */
    TEAL(R.color.primaryColor, R.style.AppTheme),
    GREEN(R.color.md_green_500, R.style.AppThemeGreen),
    AMBER(R.color.md_amber_500, R.style.AppThemeAmber),
    ORANGE(R.color.md_orange_500, R.style.AppThemeOrange),
    DEEP_ORANGE(R.color.md_deep_orange_500, R.style.AppThemeDeepOrange),
    BROWN(R.color.md_brown_500, R.style.AppThemeBrown)
}
