/*
 * An immutable holder of a track's artist, album and genre, set once in the constructor.
 */
package com.pritafen.pianomusic;

/**
 * The tags read from an audio file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
