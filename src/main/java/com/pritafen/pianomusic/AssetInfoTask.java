/*
 * Reads the first asset descriptor on a background thread. The tags read by readInfo go to the
 * handler, or onError is called when the retriever throws.
 */
package com.pritafen.pianomusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file among the app's assets.
 */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
    private final MetadataHandler handler;

    AssetInfoTask(MetadataHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's own bytes out of the descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            handler.onReceived(readInfo(retriever));
        } catch (RuntimeException e) {
            handler.onError();
        } finally {
            // Released on success and failure alike.
            release(retriever);
        }
        return null;
    }
}
