/*
 * Preference fragment whose final, empty onCreatePreferences adds no preferences, and subclasses
 * cannot override it.
 */
package com.nordadex.dugem;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
