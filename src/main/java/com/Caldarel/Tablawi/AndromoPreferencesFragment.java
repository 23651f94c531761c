package com.Caldarel.Tablawi;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

    /**
     * Overrides onCreatePreferences with an empty body, so calling it has no effect.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

}
