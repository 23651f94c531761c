package com.Caldarel.Tablawi;

/**
 * The session listener AndromoApplication hands the analytics agent (com.flurry.android.a); the app
 * needs nothing done when a session starts.
 */
public class AnalyticsListeners$1 implements com.flurry.android.a.SessionListener
{

    @Override
    public void onSessionStarted()
    {
    }
}
