// Stands in for an obfuscated support-library menu helper (class g) that no package serves. A plain
// stand-in: it shows and removes an indeterminate progress bar as the menu item's action view.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Starts and stops a refresh item's progress.
 */
public class g
{

    /** Stops the progress: the item shows its icon again. */
    public static void a(MenuItem item)
    {
        item.setActionView(null);
    }

    /** Starts the progress: a spinning progress bar replaces the item's icon. */
    public static void b(MenuItem item)
    {
        // A MenuItem offers no Context; inflating a framework layout as its action view gives a view
        // built from the menu's context, which the progress bar then takes.
        item.setActionView(android.R.layout.simple_list_item_1);
        item.setActionView(new ProgressBar(item.getActionView().getContext()));
    }
}
