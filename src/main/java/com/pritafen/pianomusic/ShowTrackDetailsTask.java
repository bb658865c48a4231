package com.pritafen.pianomusic;

/**
 * Same as TrackInfoCallback but without track info: artist, album, genre and comment are all
 * empty. clearStationStatus runs here before the fields are set, not after.
 */
final class ShowTrackDetailsTask implements Runnable {
    final Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner;
    final AudioItem item;

    ShowTrackDetailsTask(Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1577418881_20f8ca3f01_3a2e998446.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.endLookup(this.owner);
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.clearStationStatus(this.owner);
        this.owner.itemTitle = this.item.title;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.genre = "";
        this.owner.comment = "";
        this.owner.description = this.item.description;
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.resetDetailsScroll(this.owner);
        this.owner.detailsShown = true;
        this.owner.showDialog(Audioplayer_1577418881_20f8ca3f01_3a2e998446.DIALOG_TRACK_DETAILS);
    }
}
