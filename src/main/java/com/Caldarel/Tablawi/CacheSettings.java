package com.Caldarel.Tablawi;

/**
 * Whether this app caches remote tracks. Caching is built in and on; there is no setting for it.
 */
public final class CacheSettings
{
    private static final boolean CACHING = true;

    private CacheSettings()
    {
    }

    /** Whether the cache is kept in step with the playlist (queued items are downloaded). */
    public static boolean isEnabled()
    {
        return CACHING;
    }

    /** Whether tracks may be downloaded into, and deleted from, the cache. */
    public static boolean isAllowed()
    {
        return CACHING;
    }
}
