/*
 * Reads values from a context's theme: attribute lookups, themed wrappers and text colours with
 * fallbacks. Each colour lookup obtains a styled array for one attribute, reads it and recycles it
 * before returning.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes, e.g. the toolbar theme the screens colour their controls
 * with.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource the context's theme gives the attribute (e.g. the style of R.attr.toolbar_theme),
     * or 0 when it gives none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, so resourceId names the resource
        // itself rather than another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        // Also returned when the attribute resolves to a plain value with no resource behind it.
        return 0;
    }

    /**
     * The context with the theme (e.g. a theme overlay) applied on top of its own.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        // The wrapper's own theme is applied over the base context's theme, so the overlay's
        // attributes win.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, black when the theme has none.
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or fallbackColor when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        // A one-element attribute array, so index 0 below is that attribute.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // For a colour state list this gives the list's default colour; a missing attribute gives
        // the fallback.
        int color = values.getColor(0, fallbackColor);
        // Arrays from obtainStyledAttributes must be recycled, and it must come after the read.
        values.recycle();
        return color;
    }
}
