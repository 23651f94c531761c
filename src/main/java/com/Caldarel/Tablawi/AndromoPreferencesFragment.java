package com.Caldarel.Tablawi;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

    /**
     * Overrides a with an empty body, so calling it has no effect.
     */
    @Override
    public final void a()
    {
    }

}
