/*
 * Runs playlist work on the IntentService worker queue: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it back to a file. Callers
 * start the service with an action intent, and onHandleIntent handles one intent at a time. Each
 * step is recorded as a PlaylistStatus, both in a field and in private shared preferences, and
 * each outcome is reported through a local broadcast. The latest loaded or expanded playlist is
 * kept in a static field that expand and save read, so both need a playlist already loaded or set
 * through setLoadedPlaylist. A cancel intent is caught in onStartCommand on the main thread, which
 * flags the service and cancels the running loader or expander.
 */
package com.pritafen.pianomusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.pritafen.pianomusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.pianomusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pritafen.pianomusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pritafen.pianomusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.pianomusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.pianomusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Create a <code>Intent</code> that loads the playlist stored in the given file, whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent sent without
        // this extra gets a one-day limit instead, from the default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix that every ACTION_ and BROADCAST_ constant above starts with, so an
     * action string can be tested against it with startsWith.
     */
    public static String getActionPrefix() {
        return "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.";
    }

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Static, so it is process-wide and outlives each service instance. It is set by a successful
	 * load or expand and read by expand and save.
	 */
	private static Playlist loadedPlaylist = null;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist; 
	}
	
	/**
	 * Reads the file with a fresh PlaylistLoader held in playlistLoader, so that onStartCommand
	 * and onDestroy can cancel it, and returns the built playlist or null. It returns null when
	 * the loader was cancelled or stopped (status stays as the caller left it), or when the file
	 * is too old (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if(playlistLoader != null) {
				// Taken before reading, so the age is measured from the moment the load began.
				final long curTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				final boolean canceled = playlistLoader.isCancelled();
				final boolean stopped = playlistLoader.isStopped();
				if(!canceled && !stopped) {
					final long fileAgeMillis = curTime - playlistLoader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before curTime,
					// the age is over the limit and the file is STALE. A negative age, meaning a
					// timestamp in the future, also counts as stale. A maxAgeMillis of 0 or less
					// skips the check entirely.
					if(maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.buildPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch(FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

    /**
     * Reads the last persisted status, so any component with a context can check progress without
     * talking to the service. Returns UNKNOWN when nothing has been stored yet. Enum valueOf
     * throws on text that is not a constant name; updateStatus only stores names.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
    	// 'MODE_PRIVATE' => other applications cannot read this file (often data/data/com.appName/shared)
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if(preferences != null && preferences.contains(PREFERENCE_STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

    /**
     * These three checks read the persisted status through readStatus. Their answer reflects the
     * last updateStatus call of any service instance, not this instance's field.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
    	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager() {
        super("Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();

    	// Every broadcast goes through this instance, so none can be sent before onCreate has run.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stop any loading or expanding that may still be running
    	if(status != PlaylistStatus.SAVING && playlistLoader != null && 
    			(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// While status is SAVING the loader is left running, so a save in progress is not cut
			// short when the service is destroyed. Otherwise a loading or saving loader is marked
			// CANCELLED directly through its state field.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Only a pending or running expander is cancelled.
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. A load, expand and save
     * queued together therefore run in that order, and each sees the static playlist left by the
     * one before.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
        	final String action = intent.getAction();
        	if(ACTION_LOAD.equals(action)) {
        		updateStatus(PlaylistStatus.LOADING);
        		// do the work in response to the action
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without this extra a one-day limit applies; createLoadIntent passes 0 so a file
            	// of any age loads.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if(filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel signal seen after the load (the flag, the loader or the expander)
					// turns the outcome into CANCELLED_LOADING, even if a playlist was built. In
					// that case loadedPlaylist is not replaced.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								// The static playlist is replaced before the broadcast is sent, so
								// a receiver calling getLoadedPlaylist sees this playlist.
								final Intent data = new Intent();
								data.setAction(BROADCAST_PLAYLIST_LOADED);
								data.addCategory(Intent.CATEGORY_DEFAULT);
								// The Intent object can also include some extra data
								loadedPlaylist = playlist;
								data.putExtra(EXTRA_FILENAME, filename);
								data.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								// The first parameter is the Intent 'to be broadcast' to the caller
								broadcastManager.sendBroadcast(data);
							}
						} else {
							// Sent for stale, missing, unreadable or stopped loads. The status
							// extra tells these apart; a stopped load still carries LOADING.
							final Intent data = new Intent();
							data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							data.addCategory(Intent.CATEGORY_DEFAULT);
							// The Intent object can also include some extra data
							data.putExtra(EXTRA_STATUS, status.name());
							data.putExtra(EXTRA_FILENAME, filename);
							// The first parameter is the Intent 'to be broadcast' to the caller
							broadcastManager.sendBroadcast(data);
						}
					}
            	} else {
            		// A null or empty filename fails here without creating a loader.
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
        	} else if(ACTION_EXPAND.equals(action)) {
        		// Works on the static playlist from an earlier load. With none present it ends in
        		// ERROR_EXPANDING and an error broadcast that carries no id.
        		updateStatus(PlaylistStatus.EXPANDING);
            	final Playlist simplePlaylist = getLoadedPlaylist();
            	String simplePlaylistId = null;
            	Playlist expandedPlaylist = null;
            	boolean savePlaylistAfterExpanding = false;
            	if(simplePlaylist != null) {
            		simplePlaylistId = simplePlaylist.playlistId;
            		// Each id defaults to 0 when absent, and all four go to getStringArray below,
            		// so a caller must supply every one.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this test. The save that follows then rejects it and
            		// reports ERROR_SAVING, although the expansion itself succeeded.
            		if(!"".equals(filename)) {
            			savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
					// A cancel that arrives before expansion starts ends the request here, before
					// any expander is created.
					if(cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylist.playlistId);
						return;
					}
					else if(simplePlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// The expander takes its id and title from the loaded playlist and
							// copies its description, category, author and artwork, so only the
							// tracks differ in the result.
							playlistExpander = new Playlist.PlaylistExpander(simplePlaylist.playlistId, simplePlaylist.title);
							if(playlistExpander != null) {
			            		final String[] files = resources.getStringArray(filesResId);
			        			final String[] titles = resources.getStringArray(titlesResId);
			        			final String[] descriptions = resources.getStringArray(descriptionsResId);
			        			final String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			final Playlist.PlaylistExpander expander = playlistExpander;
			        			expander.description = simplePlaylist.description;
			        			expander.category = simplePlaylist.category;
			        			expander.author = simplePlaylist.author;
			        			expander.artwork = simplePlaylist.artwork;
			        			expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
			            	}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylistId);
					} else if(expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before loadedPlaylist is replaced
						// and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							final Intent data = new Intent();
							data.setAction(BROADCAST_PLAYLIST_EXPANDED);
							data.addCategory(Intent.CATEGORY_DEFAULT);
							// The Intent object can also include some extra data
							loadedPlaylist = expandedPlaylist;
							data.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							// The first parameter is the Intent 'to be broadcast' to the caller
							broadcastManager.sendBroadcast(data);
						}
						
						// The save runs inside this same worker call. Status therefore goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
						// intent is handled.
						if(savePlaylistAfterExpanding) {
			        		savePlaylist(expandedPlaylist, filename);
	        			}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, simplePlaylistId);
					}
	        	} else {
	        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, simplePlaylistId);
	        	}
        	} else if(ACTION_SAVE.equals(action)) {
        		updateStatus(PlaylistStatus.SAVING);
        		// Saves whatever the static field holds, original or expanded. With nothing
        		// loaded, savePlaylist reports ERROR_SAVING.
        		final Playlist loadedPlaylist = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(loadedPlaylist, filename);
        	} else if(ACTION_CANCEL.equals(action)) {
        	}
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, which lets a cancel
     * reach work the worker thread is busy with. The cancel intent is still passed to super and
     * queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

    	if(intent != null) {
        	final String intentAction = intent.getAction();
			if ( ACTION_CANCEL.equals(intentAction) ) {
				// Cancel the running work and any requests still queued
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then runs its own cancellation of the
				// loader and expander.
				stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Writes the playlist through a new PlaylistLoader that wraps it; replacing playlistLoader
	 * lets a cancel reach the save. Success sets SAVED and sends BROADCAST_PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error steps below for the failure paths only.
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the persisted copy in step. broadcastError reads the field, so each
	 * failure path calls this before broadcasting.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent data = new Intent();
		data.setAction(BROADCAST_PLAYLIST_SAVED);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		// The Intent object can also include some extra data
		data.putExtra(EXTRA_FILENAME, filename);
		// The first parameter is the Intent 'to be broadcast' to the caller
		broadcastManager.sendBroadcast(data);
	}

	private void persistStatus(final String name, final PlaylistStatus status) {
		// 'MODE_PRIVATE' => other applications cannot read this file (often data/data/com.appName/shared)
		// 0 is the default mode and it's used here.
		final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Every failure shares this one action, and the status extra says which failure it was. The
	 * filename or playlist id is added only when non-null: loads and saves pass a filename,
	 * expands pass an id.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent data = new Intent();
		data.setAction(BROADCAST_ERROR);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		// The Intent object can also include some extra data
		data.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			data.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// The first parameter is the Intent 'to be broadcast' to the caller
		broadcastManager.sendBroadcast(data);
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. This flag is set only by a cancel intent.
	 */
	private volatile boolean cancelled = false;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last value passed to updateStatus. It starts as UNKNOWN, the same default that readStatus
	 * returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
}
