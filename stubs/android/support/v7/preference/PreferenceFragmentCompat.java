/*
 * Stand-in for the Android Support Library class of the same name (obfuscated member names).
 */
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    public abstract void a();
}
