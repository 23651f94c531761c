/*
 * Abstract base for list screens on DashboardActivity that must also handle list item clicks.
 */
package com.Caldarel.Tablawi;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
