package com.Caldarel.Tablawi;

/**
 * How the audio screen plays its tracks. This app has one way: MediaPlayer plays or streams them.
 */
public enum PlayerType {
    STREAM
}
