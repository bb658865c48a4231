/*
 * Reads a media file's tags through a MediaMetadataRetriever for the background tasks that extend
 * this class. readTags collects the artist, album and genre, readInfo joins the non-empty ones
 * into a description and adds the bitrate, and release frees the retriever when the subclass is
 * done. The retriever's data source must be set before either read is called.
 */
package com.pritafen.pianomusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup that runs in the background; cancel(true) stops it.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

    /** The artist, album and genre of the retriever's source ("" for each missing one), or null without any. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return artist == null && album == null && genre == null ? null
                : new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
    }

    /**
     * The tags of the retriever's source: artist, album and genre as the description, and the
     * bitrate. AudioInfo.empty() when the file has none.
     */
    static AudioInfo readInfo(MediaMetadataRetriever retriever) {
        StringBuilder description = new StringBuilder();
        TrackInfo tags = readTags(retriever);
        // With no tags the loop runs over an empty array. Each non-empty value is appended, with a
        // separator only after the first, so artist "A" and genre "G" with no album give "A - G".
        for (String value : tags != null ? new String[]{tags.artist, tags.album, tags.genre} : new String[0]) {
            if (value.length() > 0) {
                description.append(description.length() > 0 ? " - " : "").append(value);
            }
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Tags that are present but all empty strings count as none here.
        if (description.length() == 0 && bitrate == null) {
            return AudioInfo.empty();
        }
        AudioInfo info = new AudioInfo();
        info.status = 1;
        info.description = description.toString();
        // The retriever reports bits per second, so "128000" becomes 128. A value that is not a
        // number makes parseInt throw NumberFormatException.
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignore) {
        }
    }
}
