package com.Caldarel.Tablawi;

/**
 * How the audio screen plays its tracks. This app only streams or plays them directly.
 */
public enum PlayerType {
    STREAM
}
