package com.Caldarel.Tablawi;

/**
 * The cache state of remote tracks, keyed by their URI: where each track's file is, whether it is
 * downloaded, its status and its playback progress. Setters create an item that is missing.
 */
public interface AudioCacheStore
{
    void setItemProgress(String fromUri, int progress);

    /** Sets progress and status together; the listener is told of the status. */
    void setItemStatusAt(String fromUri, int progress, CacheItem.Status status);

    /** Sets the status; the listener is told of it. */
    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPath(String fromUri, String toPath);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    /** NONE for a URI the store does not hold. */
    CacheItem.Status getItemStatus(String fromUri);

    /** "" for a URI the store does not hold. */
    String getItemPath(String fromUri);

    /** CacheItem.empty() for a URI the store does not hold. */
    CacheItem getItem(String fromUri);

    /** The name of the item's file, "" for a URI the store does not hold. */
    String getItemFileName(String fromUri);

    /** The folder that downloaded tracks are written to. */
    String getCacheDirectory();

    /** The path a track is downloaded to: the cache folder and the URI's file name. */
    String createItemPath(String fromUri);

    void setStatusListener(StatusListener listener);
}
