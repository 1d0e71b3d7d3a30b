package com.nordadex.dugem;

import android.content.Context;

/**
 * The titles of the activities listed in activity_000_classes, in the same order.
 */
public class ActivityTitles {

    /**
     * "" for an index outside the list (-1 included).
     */
    public static String getTitle(Context context, int index) {
        // Read on every call, so the array follows the current configuration's resources.
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any index outside the array, -1 included, gives "" instead of throwing.
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
