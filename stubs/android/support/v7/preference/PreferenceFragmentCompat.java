// Stands in for the preference library's PreferenceFragmentCompat (obfuscated member a()), which no
// package serves in this form. A plain stand-in: a support Fragment with the abstract a() its
// subclasses fill in.
package android.support.v7.preference;

import android.support.v4.app.Fragment;

/**
 * Base of preference screens shown as a support Fragment.
 */
public abstract class PreferenceFragmentCompat extends Fragment
{

    /** The subclass's preference set-up. */
    public abstract void a();
}
