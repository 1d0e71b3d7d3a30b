package com.nordadex.dugem;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colors and resources from the current theme's attributes.
 */
public class ThemeUtils {

    /**
     * The color the theme attribute names, or 0 when the theme has none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    /**
     * The resource id (e.g. a style) the theme attribute names, or 0 when the theme has none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary and secondary text colors of the given (toolbar) theme, in that order.
     */
    public static int[] obtainColors(Context context, int themeId) {
        // The attributes are read from the given theme, not from the context's own.
        TypedArray a = new ContextThemeWrapper(context, themeId).obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            return new int[]{a.getColor(0, 0), a.getColor(1, 0)};
        } finally {
            a.recycle();
        }
    }

    /**
     * The theme's primary text color, the first entry of obtainColors.
     */
    public static int getActiveColor(int[] colors) {
        return colors[0];
    }

    /**
     * The active color at the alpha of the theme's secondary text color.
     */
    public static int getInactiveColor(int[] colors, int activeColor) {
        // Alpha comes from the secondary color and RGB from the active one: 0x8AFFFFFF and
        // 0xFF212121 give 0x8A212121.
        return (colors[1] & 0xff000000) | (activeColor & 0x00ffffff);
    }
}
