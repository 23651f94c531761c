/*
 * Abstract base for list screens on AndromoActivity that must also handle list item clicks.
 */
package com.Caldarel.Tablawi;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
