package com.Caldarel.Tablawi;

import com.flurry.android.FlurryAgentListener;

/**
 * The session listener AndromoApplication hands the analytics agent; the app needs nothing done
 * when a session starts.
 */
public class AnalyticsSessionListener implements FlurryAgentListener
{

    @Override
    public void onSessionStarted()
    {
    }
}
