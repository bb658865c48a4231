/*
 * States a playlist manager reports while loading, expanding and saving a playlist, from in
 * progress to done, failed or cancelled.
 */
package com.pritafen.pianomusic;

/**
 * The state of a playlist manager's last request. The names are persisted, so they must not be
 * renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
