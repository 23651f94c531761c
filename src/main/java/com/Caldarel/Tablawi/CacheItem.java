package com.Caldarel.Tablawi;

/**
 * The cache state of one remote track: the path of its file, whether that file is downloaded,
 * its cache or playback status and the playback progress stored for it.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public int progress;
    public boolean downloaded;
    public Status status = Status.NONE;

    /**
     * One shared item that stands for a URI the store does not hold.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
