// Stands in for the Flurry analytics agent (com.flurry.android:analytics), whose real agent reports
// each session to Flurry's servers. A plain stand-in: it is configured like the agent but records
// and sends nothing.
package com.flurry.android;

import android.content.Context;

/**
 * Analytics agent stand-in that sends nothing.
 */
public final class FlurryAgent
{

    private FlurryAgent()
    {
    }

    /** Sets the app's version name for the reports. */
    public static void setVersionName(String versionName)
    {
    }

    /**
     * The agent's settings, set one by one; build starts the agent with them.
     */
    public static class Builder
    {

        /** Whether the agent logs. */
        public Builder withLogEnabled(boolean logEnabled)
        {
            return this;
        }

        /** The agent's log level (an android.util.Log level). */
        public Builder withLogLevel(int logLevel)
        {
            return this;
        }

        /** The listener told when a session starts. */
        public Builder withListener(FlurryAgentListener listener)
        {
            return this;
        }

        /** Starts the agent with the settings and the app's API key; the stand-in starts none. */
        public void build(Context context, String apiKey)
        {
        }
    }
}
