package com.bravodor.ui.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.bravodor.R

/**
 * This class provides utility methods to get the color and icons for views, resolved from the
 * current theme.
 */
object ThemeColors {
    /**
     * This method returns the requested color attribute from the specified context's theme. If the
     * resolved color cannot be loaded, it returns the given fallback color.
     *
     * @param context A reference to the [android.content.Context] where the current view is being
     *                drawn. Can be an [android.app.Activity] or related class.
     * @param attrRes A resource id for the color attribute.
     * @param index The index read from the styled attributes.
     * @param fallbackRes The default color resource id.
     *
     * @return The color to be applied to the target view.
     */
    private fun resolveColorAttr(context: Context, attrRes: Int, index: Int, fallbackRes: Int): Int {
        // The array holds exactly one attribute, so the only valid index into it is 0.
        val typedArray = context.obtainStyledAttributes(intArrayOf(attrRes))

        // When the theme does not define the attribute, the fallback resource id is used directly.
        val resId = typedArray.getResourceId(index, fallbackRes)
        // A resolved id that is not a loadable color resource throws, so the fallback color is
        // loaded instead of failing the caller.
        val color = try {
            ContextCompat.getColor(context, resId)
        } catch (exception: Exception) {
            ContextCompat.getColor(context, fallbackRes)
        }

        // The typed array is recycled only after the color is read, since reading from a recycled
        // array is not allowed.
        typedArray.recycle()

        return color
    }

    /**
     * This method returns the requested color attribute from the specified context's theme. If no
     * color attribute is available, it returns the given fallback color.
     * Unlike [resolveColorAttr] it does not need the attribute index.
     *
     * @param context A reference the [android.content.Context] where the current view is being
     *                drawn. Can be an [android.app.Activity] or related class.
     * @param attrRes A resource id for the color attribute.
     * @param fallbackRes The default color resource id.
     *
     * @return The color to be applied to the target view.
     */
    private fun resolveColorFromAttrs(context: Context, attrRes: Int, fallbackRes: Int): Int {
        // A fresh TypedValue has data 0, so this passes 0 as the style resource and reads the
        // attribute from the context's theme only.
        val ta = context.obtainStyledAttributes(TypedValue().data, intArrayOf(attrRes))

        // Index 0 is the sole attribute requested; the fallback is resolved before the read even
        // when the theme supplies the color.
        val color = ta.getColor(0, ContextCompat.getColor(context, fallbackRes))
        ta.recycle()

        return color
    }

    /**
     * Return the color of the action icon for the action bar depending on the current application
     * theme.
     *
     * @param context The [android.content.Context] for the resolve.
     *
     * @return The action bar icon color for the current theme.
     */
    fun actionBarIconColor(context: Context): Int {
        // Index 0 matches the single requested attribute, so the theme value can be read here.
        return resolveColorAttr(context, R.attr.action_bar_action_icon_color, 0, R.color.md_white_1000)
    }

    /**
     * Return the color of the layout background depending on the current application theme.
     *
     * @param context The [android.content.Context] for the resolve.
     *
     * @return The layout background color for the current theme.
     */
    fun layoutBackgroundColor(context: Context): Int {
        return resolveColorAttr(context, R.attr.layout_background_color, 0, R.color.md_blue_grey_50)
    }

    /**
     * Return the color of the list item background depending on the current application theme.
     *
     * @param context The [android.content.Context] for the resolve.
     *
     * @return The list items background color for the current theme.
     */
    fun listItemBackgroundColor(context: Context): Int {
        return resolveColorAttr(context, R.attr.list_item_background_color, 0, R.color.md_grey_50)
    }

    /**
     * Return the color of the list items depending on the current application theme.
     *
     * @param context The [android.content.Context] for the resolve.
     *
     * @return The list items' color for the current theme.
     */
    fun listItemColor(context: Context): Int {
        return resolveColorAttr(context, R.attr.list_item_color, 0, R.color.secondaryColor)
    }

    /**
     * Return the color of the swipe icon on the list view depending on the current application
     * theme.
     *
     * @param context The [android.content.Context] for the resolve.
     *
     * @return The list item' swipe icon color for the current theme.
     */
    fun listItemSwipeIconColor(context: Context): Int {
        return resolveColorAttr(context, R.attr.list_item_background_swipe_icon_color, 0,
                R.color.primaryColor)
    }

    /**
     * Return the color of the text from the action object in the Snackbar depending on the current
     * application theme.
     *
     * @param context The [android.content.Context] for the resolve.
     *
     * @return The Snackbar action text color for the current theme.
     */
    fun snackbarActionTextColor(context: Context): Int {
        return resolveColorAttr(context, R.attr.snackbar_action_text_color, 0,
                R.color.primaryColor)
    }

    /**
     * Return the primary theme color.
     *
     * @param context The [android.content.Context] for the resolve.
     * @return The color the primary theme color.
     */
    fun themePrimaryColor(context: Context): Int {
        return resolveColorFromAttrs(context, R.attr.colorPrimary, R.color.primaryColor)
    }

    /**
     * Return the primary dark theme color.
     *
     * @param context The [android.content.Context] for the resolve.
     * @return The color the primary dark theme color.
     */
    fun themePrimaryDarkColor(context: Context): Int {
        return resolveColorFromAttrs(context, R.attr.colorPrimaryDark,
                R.color.primaryDarkColor)
    }

    /**
     * Return the secondary theme accent color.
     *
     * @param context The [android.content.Context] for the resolve.
     * @return The color the secondary theme color.
     */
    fun themeSecondaryColor(context: Context): Int {
        return resolveColorFromAttrs(context, R.attr.colorSecondary, R.color.secondaryColor)
    }

    /**
     * This method loads the specified vector drawable resource and applies the desired color to it.
     *
     * @param iconRes The resource id for the icon's drawable to be tinted.
     * @param tint The color to be applied to the icon.
     * @param context The [android.content.Context] to resolve the resources.
     *
     * @return The desired Drawable with the color applied, or null if it could not be loaded.
     */
    fun tintedIcon(iconRes: Int, tint: Int, context: Context): Drawable? {
        // Returns null when the resource cannot be loaded as a vector drawable; the null is passed
        // on to the caller.
        val drawable = VectorDrawableCompat.create(context.resources, iconRes, null)
        if (drawable != null) {
            DrawableCompat.setTint(drawable, tint)
        }

        return drawable
    }
}
