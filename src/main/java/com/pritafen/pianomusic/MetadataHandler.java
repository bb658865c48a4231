/*
 * Adapts the two stream-load callbacks onto onReceived and onError, dropping the error text and
 * type.
 */
package com.pritafen.pianomusic;

/**
 * Receives the result of a track info lookup, on the lookup's thread.
 */
abstract class MetadataHandler implements StreamInfoTask.AudioLoadListener {
    abstract void onError();

    abstract void onReceived(AudioInfo info);

    /**
     * Final, so subclasses can hook in only through the abstract pair.
     */
    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        onReceived(audioInfo);
    }

    @Override
    public final void onLoadError(String error, int errorType) {
        onError();
    }
}
