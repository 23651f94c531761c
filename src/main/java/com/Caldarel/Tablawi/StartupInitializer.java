package com.Caldarel.Tablawi;

/**
 * The one-time start-up step AndromoApplication runs after the analytics are configured and before
 * the late singletons are created; this build has nothing to prepare beyond noting that it ran.
 */
public final class StartupInitializer
{

    /** Set once init() has run in this process. */
    static boolean initialized;

    private StartupInitializer()
    {
    }

    public static void init()
    {
        initialized = true;
    }
}
