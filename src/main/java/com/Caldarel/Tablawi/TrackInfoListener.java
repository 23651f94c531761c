package com.Caldarel.Tablawi;

/**
 * Receives the tags that AssetInfoLoader or StreamInfoLoader read, on the main thread.
 */
public interface TrackInfoListener {

    /**
     * @param info the track's tags, or null when the track could not be read
     */
    void onTrackInfo(TrackInfo info);
}
