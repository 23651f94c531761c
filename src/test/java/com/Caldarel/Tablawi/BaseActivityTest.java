/*
 * Builds a minimal AndromoActivity subclass under Robolectric and checks whether its action bar
 * shows the Up arrow for different parent lists. The test fixes the parent class names before each
 * build. It reads the DISPLAY_HOME_AS_UP bit from the bar, then presses home to check that the
 * screen finishes.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AndromoActivity offers Up only when one of the screen's parent class names is an activity of the
 * app, and Up leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest
{

    /** A screen on the base, with the toolbar layout and the parents the test names. */
    public static class Screen extends AndromoActivity
    {
        /**
         * Static because Robolectric creates the activity itself, so open() must set this before
         * each build; it starts empty, meaning no parents.
         */
        static String[] parents = new String[0];

        @Override
        protected void setContentView()
        {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
            return "Test";
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return parents;
        }

        @Override
        protected boolean isDetailActivity()
        {
            return false;
        }

        @Override
        protected boolean isParentReachable()
        {
            // Reachability is decided by ParentChecker with the "material" argument, so the
            // parents array above feeds this check during setup.
            return new ParentChecker().checkReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled()
        {
            return true;
        }
    }

    private static Screen open(String... parents)
    {
        Screen.parents = parents;
        // setup() runs create, start and resume, so the action bar options are already set when
        // upOffered reads them.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private static boolean upOffered(Screen screen)
    {
        return (screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upIsOfferedOnlyWhenAParentIsAnActivityOfTheApp()
    {
        // A name that matches no activity of the app must not turn Up on.
        assertFalse(upOffered(open("com.Caldarel.Tablawi.NoSuchActivity")));
        // One real activity among the parents is enough, even when it follows a name that fails.
        Screen screen = open("com.Caldarel.Tablawi.NoSuchActivity", Audio231177.class.getName());
        assertTrue(upOffered(screen));

        // The home item is the id the Up arrow sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
