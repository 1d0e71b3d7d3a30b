/*
 * Stand-in for the Android Support Library class of the same name.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * Never called here; the library calls it from onCreate.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
