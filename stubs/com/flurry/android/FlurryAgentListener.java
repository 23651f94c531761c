// Stands in for the Flurry analytics agent's session listener (see FlurryAgent beside it).
package com.flurry.android;

/** Told when an analytics session starts; the stand-in agent starts none. */
public interface FlurryAgentListener
{
    void onSessionStarted();
}
