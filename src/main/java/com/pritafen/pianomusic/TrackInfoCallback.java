/*
 * Turns a finished track info lookup for one AudioItem into the owner's track details dialog: the
 * progress dialog is removed, the lookup ended, detail fields filled from the item and the result,
 * and the details dialog shown.
 */
package com.pritafen.pianomusic;

/**
 * Fills the owner's detail fields for the item, removes the getting-track-info dialog and shows
 * the details dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audioplayer_1577418881_20f8ca3f01_3a2e998446.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.endLookup(this.owner);
        this.owner.itemTitle = this.item.title;
        // A null result leaves artist, album and genre as empty strings rather than the previous
        // item's values.
        if (trackInfo != null) {
            this.owner.artist = trackInfo.artist;
            this.owner.album = trackInfo.album;
            this.owner.genre = trackInfo.genre;
        } else {
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.genre = "";
        }

        this.owner.comment = "";
        this.owner.description = this.item.description;
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.resetDetailsScroll(this.owner);
        this.owner.detailsShown = true;
        Audioplayer_1577418881_20f8ca3f01_3a2e998446.clearStationStatus(this.owner);
        this.owner.showDialog(Audioplayer_1577418881_20f8ca3f01_3a2e998446.DIALOG_TRACK_DETAILS);
    }
}
