/*
 * Stand-in for the Android Support Library class of the same name: a framework Activity whose
 * action bar is the framework one.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /**
     * The framework action bar, wrapped; null when the activity has none.
     */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar actionBar = getActionBar();
        // Each call returns a new wrapper; the library returns the same action bar object every
        // time.
        return actionBar != null ? new ActionBar(actionBar) : null;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Called on a configuration change through onRetainNonConfigurationInstance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
