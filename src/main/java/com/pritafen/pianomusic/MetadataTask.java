package com.pritafen.pianomusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup that runs in the background; cancel(true) stops it.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * The tags of the retriever's source: artist, album and genre as the description, and the
     * bitrate. AudioInfo.empty() when the file has none.
     */
    static AudioInfo readInfo(MediaMetadataRetriever retriever) {
        StringBuilder description = new StringBuilder();
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_GENRE}) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                description.append(description.length() > 0 ? " - " : "").append(value);
            }
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (description.length() == 0 && bitrate == null) {
            return AudioInfo.empty();
        }
        AudioInfo info = new AudioInfo();
        info.status = 1;
        info.description = description.toString();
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
