/*
 * Lets a lookup task hand its TrackInfo result back to its caller.
 */
package com.pelvemex.JWEs;

/**
 * Receives the tags a track-info lookup read, on the main thread; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo result);
}
