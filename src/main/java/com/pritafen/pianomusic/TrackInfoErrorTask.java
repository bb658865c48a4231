/*
 * Handles a failed track info lookup by removing the owner's getting-track-info dialog and showing
 * a long toast saying the info couldn't be fetched.
 */
package com.pritafen.pianomusic;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner;

    TrackInfoErrorTask(Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1577418881_20f8ca3f01_3a2e998446.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
