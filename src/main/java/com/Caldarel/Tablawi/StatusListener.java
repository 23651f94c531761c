package com.Caldarel.Tablawi;

/**
 * Told by an audio cache store whenever the status of one of its items is set.
 */
public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
