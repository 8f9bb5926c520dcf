/*
 * Receives a track's tags; the default error handler passes null, so implementors only need
 * onTrackInfo.
 */
package com.fennodex.lagulawasindonesia;

/**
 * Receives the tags of a track file, on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);

    /** The file could not be read; by default the track is shown with no tags. */
    default void onTrackInfoError() {
        onTrackInfo(null);
    }
}
