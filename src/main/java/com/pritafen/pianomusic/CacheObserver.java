/*
 * Lets callers query the download cache by URI and, through StateListener, hear of status changes.
 */
package com.pritafen.pianomusic;

/**
 * Read access to the download cache's statuses and resume positions, by URI.
 */
public interface CacheObserver {
    int getProgress(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    interface StateListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
