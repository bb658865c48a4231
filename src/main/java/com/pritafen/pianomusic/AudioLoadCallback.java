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
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.showStationDetails(this.owner, this.item, audioInfo);
    }

    @Override
    public final void onLoadError(String error, int errorType) {
        // Only a missing status and a failed connection store the message on the owner. A cancelled
        // lookup is ignored.
        if (errorType == StreamInfoTask.ERROR_NO_STATUS || errorType == StreamInfoTask.ERROR_CONNECTION) {
            this.owner.errorMessage = error;
        }
    }
}
