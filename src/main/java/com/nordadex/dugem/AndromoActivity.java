package com.nordadex.dugem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the subclass sets its layout in setContentView(), and the
 * layout's toolbar becomes the action bar when isToolbarEnabled().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The activities this one may be reached from, as named in activity_000_classes.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * -1 stands for a swatch that was not found.
     */
    protected abstract void onToolbarSwatchReady(int vibrantSwatch, int accentSwatch);

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        // The layout has to be set before the toolbar lookup below, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is accepted; no action bar is installed from it then.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * The title shows in the action bar once the activity has been created.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * There is no ad service here, so there is nothing to load late.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds the About item to the menu the subclass has filled. The inflater and the flag are not
     * needed for it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // The secondary category sorts About after the subclass's own items.
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about_menu_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About is handled here, so no subclass has to handle it. Other items go to the
        // superclass.
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        /**
         * A parent is reachable when the manifest names a parent activity for this one. The
         * navigation style does not change that.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // getParentActivityIntent() is null when the manifest declares no parent activity.
            return activity.getParentActivityIntent() != null;
        }
    }
}
