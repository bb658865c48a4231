/*
 * A single callback, so implementations can be written as lambdas.
 */
package com.pritafen.pianomusic;

/**
 * Gets the tags of a track, or null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
