// Stands in for the Flurry analytics agent (obfuscated class a) that no package serves. A plain
// stand-in: it is configured like the agent but records and sends nothing.
package com.flurry.android;

import android.content.Context;

/**
 * Analytics agent stand-in that sends nothing.
 */
public final class a
{

    private a()
    {
    }

    /** Told when an analytics session starts; the stand-in starts none. */
    public interface SessionListener
    {
        void onSessionStarted();
    }

    /**
     * The agent's settings, handed to a(...) one by one.
     */
    public static class a_2
    {
        /** The session listener. */
        public static SessionListener a;
        /** Whether the agent logs. */
        public boolean b;
        /** The agent's log level (an android.util.Log level). */
        public int c;
        /** d to h: further agent settings, which the app leaves at their defaults. */
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }

    /** Sets the app's version name for the reports. */
    public static void a(String versionName)
    {
    }

    /** Starts the agent with the settings and the app's API key. */
    public static void a(SessionListener listener, boolean logEnabled, int logLevel, long d, boolean e,
                         boolean f, boolean g, int h, Context context, String apiKey)
    {
    }
}
