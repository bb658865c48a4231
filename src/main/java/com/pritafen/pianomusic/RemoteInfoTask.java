/*
 * Fetches the tags of a remote audio file in the background and hands the result, or an error, to
 * a MetadataHandler.
 */
package com.pritafen.pianomusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
class RemoteInfoTask extends MetadataTask<String> {
    private final MetadataHandler handler;

    RemoteInfoTask(MetadataHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is used, with no extra request headers. Any runtime failure,
            // including a non-numeric bitrate, reaches onError, and the retriever is released
            // either way.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            handler.onReceived(readInfo(retriever));
        } catch (RuntimeException e) {
            handler.onError();
        } finally {
            release(retriever);
        }
        return null;
    }
}
