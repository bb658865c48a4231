/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: loading
 * reads a stored file through a Playlist.PlaylistLoader and checks its age, expanding builds a new
 * playlist from four string-array resources through a Playlist.PlaylistExpander, and saving writes
 * the current playlist out. Each step records a PlaylistStatus both in a volatile field and in a
 * private preferences file, so the static helpers can check progress from other components. The
 * loaded or expanded playlist lives in a static field shared across service instances, and a
 * cancel request is acted on in onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for managing a playlist in the background.
 *
 * Playlist-related activities should send an Intent to the IntentService to either load or save a playlist.
 * The service broadcasts a Local Broadcast when the playlist has been loaded (or not).
 * Other classes can receive this broadcast via a BroadcastReceiver.
 *
 */
public class Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager extends IntentService {
    // ACTIONS
    public final static String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    /**
     * Action names are the shared package prefix plus a suffix; onHandleIntent and onStartCommand
     * compare with equals, so senders must use these constants.
     */
    public final static String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public final static String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    public final static String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    // NOTIFICATIONS
    public final static String NOTIFICATION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED and ERROR carry the status name in EXTRA_STATUS, which is how receivers tell
     * stale, missing, failed and cancelled cases apart.
     */
    public final static String NOTIFICATION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String NOTIFICATION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String NOTIFICATION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String NOTIFICATION_ERROR = getPackagePrefix() + "broadcast.ERROR";

    // EXTRAS
    public final static String EXTRA_FILENAME = "com.pritafen.pianomusic.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or a negative value turns off the age check in loadPlaylist.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.pianomusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.pritafen.pianomusic.PlaylistManager.extra.STATUS";
    /**
     * The four resource id extras default to 0 when absent, so an expand request has to supply all
     * four.
     */
    public final static String EXTRA_FILES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.pianomusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.pritafen.pianomusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which setStatus persists the status name and readStatus looks it up.
     */
    private final static String STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so a playlist from one service instance stays available to getCurrentPlaylist and to
     * later expand and save requests after the service stops.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager() {
        super(Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.class.getSimpleName());
    }

    /**
     * Uses a max age of 0, which disables the staleness check so a stored playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader ends
     * cancelled or stopped; in that last case no status is set here and the caller's LOADING
     * remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            if (playlistStore != null) {
                // The time is sampled before the load, so the time spent reading doesn't count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.isStopped()) {
                    long age = currentTime - playlistStore.timestamp;
                    // A timestamp later than now (negative age) also counts as stale. Example: max
                    // age 86,400,000 ms and a file saved two days ago gives age 172,800,000, which
                    // is larger, so STALE is set and null is returned.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistStore.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException, which keeps
            // NOT_FOUND separate from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * for a stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file name as saveStatus; if the two differ, readers only ever see
        // UNKNOWN.
        SharedPreferences settings = context.getSharedPreferences("com.pritafen.pianomusic.Audioplayer_1577418877_db2d1b294a_c4061c1f69.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String name = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    public static String getPackagePrefix() {
        return "com.pritafen.pianomusic.Audioplayer_1577418877_db2d1b294a_c4061c1f69.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set before writing because onDestroy skips cancelling the loader while the
        // status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus(STATUS, aStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        // Indicates the playlist was saved.
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.pritafen.pianomusic.Audioplayer_1577418877_db2d1b294a_c4061c1f69.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) { return; }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) { return; }
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is updated before the broadcast that
        // follows.
        editor.commit();
    }

    private void broadcastError(String fileName, String playlistId) {
        // Reports the current status as an error.
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The kind of error is carried only by the current status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut short; only loading or saving loaders are cancelled when
        // the status isn't SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isExpanding() || playlistExpander.isFinished()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * Expects one or more of the following in Intent extras (depending on the action):
     *  - EXTRA_FILENAME: Name of the playlist file
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding reports it while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // One day in milliseconds
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over any result: a playlist loaded just before a cancel is dropped
            // and CANCELLED_LOADING is sent instead.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING if the loader stopped.
            if (playlist == null) {
                // The playlist could not be loaded
                Intent i = new Intent();
                i.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(i);
                return;
            }

            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(NOTIFICATION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers calling getCurrentPlaylist get this
                // playlist.
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, fileName);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                localBroadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist from an earlier load, expand or setCurrentPlaylist; with none,
            // ERROR_EXPANDING is sent.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.playlistId;
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

            Playlist expandedPlaylist = null;
            // This catches only a cancel that came before expansion began; one during building is
            // caught by the expander check below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                expandedPlaylist = null;
                return;
            } else {
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                        if (playlistExpander != null) {
                            // Each id must name a string-array resource; Resources.getStringArray
                            // throws Resources.NotFoundException otherwise.
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // The source playlist's paths are copied onto the expander before
                            // building.
                            playlistExpander.filesPath = playlist.filesPath;
                            playlistExpander.titlesPath = playlist.titlesPath;
                            playlistExpander.descriptionsPath = playlist.descriptionsPath;
                            playlistExpander.trackTypesPath = playlist.trackTypesPath;
                            expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A cancel that reaches the expander while build runs gives CANCELLED_EXPANDING even
            // if a playlist came back.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist switches to it just
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Indicates the playlist was expanded.
                    Intent i = new Intent();
                    i.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    localBroadcastManager.sendBroadcast(i);
                }
                // Saving replaces EXPANDED with SAVED or ERROR_SAVING and sends its own broadcast
                // after the expanded one.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = currentPlaylist;
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches a request the worker is already busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any loader or expander still
                // active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
