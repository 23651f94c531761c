package com.Caldarel.Tablawi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the subclass's layout, makes the layout's toolbar the action bar
 * (with Up when a parent screen is reachable) and reports the toolbar's colours to the subclass.
 */
public abstract class AndromoActivity extends FragmentActivity
{

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null)
                {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The swatch goes out once the subclass's onCreate has finished building its views (the
        // views it colours, such as inflated stubs, do not exist before that).
        if (toolbar != null)
        {
            int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int textColor = -1;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
            onToolbarSwatchReady(backgroundColor, textColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up (offered only when a parent is reachable) returns to the parent screen below this one.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title shown in the toolbar (and the activity's title).
     */
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
        if (toolbar != null)
        {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * Where a subclass's onCreateOptionsMenu ends, after it has inflated its items into the menu.
     * Audio231177 passes false for the flag; this base adds no items of its own either way.
     *
     * @return whether the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called after onCreate with the toolbar's background colour and its title text colour, each -1
     * when the theme does not give it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    /**
     * Sets the subclass's layout (one that holds a Toolbar with id toolbar when isToolbarEnabled()).
     */
    protected abstract void setContentView();

    /** Whether the subclass colours the window itself rather than leaving it to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title as analytics reports name it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen ("Audio", ...) as analytics reports name it. */
    protected abstract String getActivityTypeForAnalytics();

    /** Fully qualified class names of the screens that may open this one. */
    public abstract String[] getParentClassNamesArray();

    /** Whether this screen shows one item of a list opened from another screen. */
    protected abstract boolean isDetailActivity();

    /** Whether Up is offered (usually through ParentChecker). */
    protected abstract boolean isParentReachable();

    /** Whether the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Decides whether an activity's parent screen is reachable: one of its parent class names must
     * be an activity of this app.
     */
    public static class ParentChecker
    {

        /**
         * @param style the look the caller is built with ("material" for the toolbar screens); Up
         *              is decided the same way for every look, so it is not consulted
         */
        public boolean checkReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity))
            {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if ((parents == null) || (parents.length == 0))
            {
                return false;
            }
            PackageInfo info;
            try
            {
                info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
            if (info.activities == null)
            {
                return false;
            }
            for (String parent : parents)
            {
                for (ActivityInfo activityInfo : info.activities)
                {
                    if (activityInfo.name.equals(parent))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
