/*
 * Stand-in for the Android Support Library's (obfuscated) menu item helper: it puts a progress
 * spinner in a menu item's place and takes it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.nordadex.dugem.R;

public final class g {

    /**
     * Removes the item's action view, so the item shows its icon again.
     */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    /**
     * Shows an indeterminate small ProgressBar (the app's refresh_progress layout) as the item's
     * action view.
     */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
