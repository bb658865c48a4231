/*
 * A plain holder whose public fields callers read and write directly; each status constant carries
 * a string resource so it can be shown in the user's language, and one shared instance stands for
 * untracked URIs.
 */
package com.pritafen.pianomusic;

import android.content.Context;

/**
 * What the download cache knows of one URI: the file it is downloaded to, whether that file is
 * kept (pinned), its status and the resume position in milliseconds (-1 when none).
 */
public class CacheItem {
    public enum CacheStatus {
        NONE(R.string.status_none), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error),
        READY(R.string.status_ready), PLAYING(R.string.status_playing), PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped), STREAMING(R.string.status_streaming);

        /**
         * String resource id, resolved on each getLabel call, so the label follows the current
         * locale.
         */
        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * Its fields are public and mutable, so a write here would show for every untracked URI.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean pinned;
    public int progress = -1;

    /** The shared item returned for a URI the cache does not track; never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
