/*
 * Reads values from a context's current theme through Theme.resolveAttribute with references
 * followed, and 0 means nothing was found. A colour comes either as a literal colour value or as
 * the default colour of a colour resource.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles from the screen's theme.
 */
public final class ThemeUtils {
    /** The style resource a theme attribute names, or 0. */
    public static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource the attribute
        // points to.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given style laid over its theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        final int color = resolveColor(context, android.R.attr.textColorSecondary);
        // A resolved colour of 0, which is transparent black, cannot be told apart from "not
        // found", so it also yields fallback.
        return (color != 0) ? color : fallback;
    }

    /** The colour a theme attribute gives, or 0. */
    public static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A literal colour attribute carries its ARGB value directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        // Otherwise the attribute refers to a resource, for example a colour state list, and that
        // resource's default colour is used.
        return (value.resourceId != 0) ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
    }
}
