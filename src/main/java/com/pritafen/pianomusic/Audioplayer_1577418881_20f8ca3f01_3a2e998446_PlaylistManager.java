/*
 * Loads a playlist from a file, rebuilds the current playlist with track arrays taken from
 * resources, or saves the current playlist to a file, one queued intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. The static
 * currentPlaylist links the actions. A successful load or expand replaces it, while expand and
 * save read it, so they need a playlist set earlier by a load, an expand or setCurrentPlaylist.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, and the static
 * helpers read the stored value back from any context. A cancel request is handled in
 * onStartCommand: it flags the running loader or expander and then stops the service.
 */
package com.pritafen.pianomusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and stays set after the service
     * stops, as long as the process lives. Besides setCurrentPlaylist, only the loaded and
     * expanded broadcasts write it.
     */
    private static Playlist currentPlaylist = null;

    // Current status, also persisted in SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // IntentService actions
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    // IntentService extras
    private static final String EXTRA_FILENAME = "com.pritafen.pianomusic.PlaylistManager.extra.FILENAME";

    // Extras used by ACTION_EXPAND and its broadcasts
    private static final String EXTRA_FILES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.pianomusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.pianomusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IntentService extras, needed for ACTION_LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.pianomusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    // Broadcasts extras
    private static final String EXTRA_STATUS = "com.pritafen.pianomusic.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file that holds the last status under PREF_KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.pritafen.pianomusic.Audioplayer_1577418881_20f8ca3f01_3a2e998446.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so any intent still queued behind the cancel
     * in this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Public so that receivers can rebuild the same action and broadcast strings that are built
     * from this prefix.
     */
    public static String getPackagePrefix() {
        return "com.pritafen.pianomusic.Audioplayer_1577418881_20f8ca3f01_3a2e998446.PlaylistManager.";
    }

    public Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action, filename;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day by default
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancellation replaces whatever
                    // status the load recorded. The expander field keeps its value from an earlier
                    // expand, so a cancelled expand also makes a later load in this instance count
                    // as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null result means NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the
                        // loader stopped. The broadcast carries that status so receivers can tell
                        // the cases apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setCurrentPlaylist cannot change the
                // source partway through expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.playlistId;
                    // Each id defaults to 0 when absent. All four extras must name string-array
                    // resources for the getStringArray calls below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is true and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        playlist = null;
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field rather than a local so that onStartCommand
                                // and onDestroy can cancel it while setTracks or build is running.
                                expander = new Playlist.PlaylistExpander(
                                        sourcePlaylist.playlistId, sourcePlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The metadata is copied from the source, so only the track
                                    // list differs in the expanded playlist.
                                    expander.title = sourcePlaylist.title;
                                    expander.category = sourcePlaylist.category;
                                    expander.description = sourcePlaylist.description;
                                    expander.artwork = sourcePlaylist.artwork;
                                    playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel that arrived during build is detected here and takes precedence
                    // over any playlist build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order matters here. EXPANDED is stored, then AudioService is told, and
                        // then the broadcast replaces currentPlaylist. The optional save then
                        // changes the status again, to SAVING and finally SAVED or ERROR_SAVING,
                        // and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No source playlist exists, so the error carries neither a filename nor a
                    // playlist id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once even while onHandleIntent is busy with earlier work.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; the worker sees this
                    // through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to the base class and reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING the loader is left alone, so destroying the service does not
        // cancel a save that is underway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates a new loader for every load and stores it in the field so that a cancel request can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        return loadPlaylist(loader, filename, maxAgeMillis);
    }

    private Playlist loadPlaylist(Playlist.PlaylistLoader loader, String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long loadTs;
        long age;

        if (loader == null) {
            return null;
        }

        try {
            // The time is read before load, and the age is measured against the timestamp the
            // loader holds after loading.
            loadTs = System.currentTimeMillis();
            loader.load(this, filename);
            // The status stays LOADING here; onHandleIntent then decides between a cancellation
            // and a not-loaded broadcast.
            if (loader.isCancelled() || loader.isStopped()) {
                // Cancelled or failed, leave the status as it is
                return playlist;
            }
            age = loadTs - loader.timestamp;
            // With a limit of 86,400,000 and an age of 3,600,000, the playlist is fresh. A
            // negative age, meaning the saved time is later than now, counts as stale. A limit of
            // 0 or less accepts any age.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = loader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh loads. currentPlaylist is set later, by
                // broadcastPlaylistLoaded, and only if no cancellation is detected.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else {
                // Returns null, so the caller sends PLAYLIST_NOT_LOADED with status STALE.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for
            // NOT_FOUND to be recorded.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so cancel requests now target this save loader, while
            // onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED and the saved broadcast are reached only when save does not throw.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus called after setStatus
     * returns reads the new value.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field feeds EXTRA_STATUS in the broadcasts, and the stored copy serves readers outside
     * the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the latest status so it can be read via getStatus()
        persistStatus(PREF_KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * This and the next two checks reflect the last stored status, not whether the service is
     * running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes the load accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.class);
        intent.putExtra(Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is set before the broadcast so receivers see the
            // expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The filename and playlist id are each added only when they are not null, so receivers must
     * handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
