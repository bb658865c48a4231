package com.pritafen.pianomusic;

final class AudioLoadCallback implements StreamInfoTask.AudioLoadListener {
    final Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner;
    final AudioItem item;

    AudioLoadCallback(Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.access$3300(this.owner, this.item, audioInfo);
    }

    @Override
    public final void onLoadError(String error, int errorType) {
        // Only error types -3 and -1 store the message on the owner. All other types are ignored.
        if (errorType == -3 || errorType == -1) {
            this.owner.errorMessage = error;
        }
    }
}
