/*
 * A started and bound service that owns one MediaPlayer at a time. Commands arrive through
 * onStartCommand, and a PLAY may wait until a playlist manager reports the playlist through the
 * static instance. play builds a new player, picks its source and prepares it asynchronously; the
 * MediaPlayer callbacks then move the state through Preparing, Playing, Paused and Stopped. Every
 * state change is mirrored into the playlist and broadcast locally, and while playing the position
 * is broadcast each second.
 */
package com.pritafen.pianomusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the framework's MediaPlayer: the downloaded file when the
 * cache holds one, else the item's asset or URI. Driven by the audio actions (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT) and by bound calls; reports its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.pritafen.pianomusic.audio.action.";
    private static final String EXTRA = "com.pritafen.pianomusic.extra.";
    private static final String BROADCAST = "com.pritafen.pianomusic.broadcast.";

    /** The running service, which is told of playlists that the playlist managers load. */
    private static volatile AudioService instance;

    /**
     * Taken from the PLAY extra when present and sent with every state broadcast.
     */
    public int playerType;
    public int startMode;
    /** Index of the track last started, or -1. */
    public int playingIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean downloadedPlaying;
    private boolean active;
    private boolean autoplay = true;
    /**
     * Position to seek to once prepared; 0 or -1 means the start.
     */
    private int seekOnPrepare = -1;
    /** A pause that came while the track was preparing: it stays paused once prepared. */
    private boolean pauseOnPrepare;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * Track and position the waiting PLAY asked for.
     */
    private int pendingTrack = -1;
    private int pendingSeek = -1;
    /**
     * Null until the binding connects; until then play ignores downloaded files.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every second while Playing. setState removes it before any repost, so only
     * one loop runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on AudioCacheService answering with a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        playlistReady(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playlistReady(playlist);
    }

    /** Called on a manager's worker thread; a waiting PLAY for this playlist then runs. */
    private static void playlistReady(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main thread, where all player state is touched.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A report for another playlist, or for one that lacks the pending track,
                    // leaves the PLAY waiting.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)
                            && loaded.isValidIndex(service.pendingTrack)) {
                        // Cleared first, so a later report of the same playlist does not restart
                        // the track.
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingTrack, service.pendingSeek);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed; the binding is undone in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** With no screen left and nothing playing, the service ends. */
    @Override
    public boolean onUnbind(Intent intent) {
        active = false;
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // false, so later binds do not get onRebind.
        return false;
    }

    @Override
    public void onDestroy() {
        // Pending position updates and playlist reports are dropped before the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // play ignores an invalid index, so a previous result outside the list does
                // nothing.
                play(playlist.previous(), -1);
            }
        } else if (getNextAction().equals(action)) {
            // -1 from advance means there is no next track, and playback is left as it is.
            int next = playlist != null ? playlist.advance(Playlist.AdvanceTrigger.MANUAL) : -1;
            if (next != -1) {
                play(next, -1);
            }
        }
        // If the system kills the service, it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // Without TRACK_INDEX, the playlist's current track is used, or 0 when there is no
        // playlist. Without PLAYER_TYPE, the last type stays.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // The playlist is loaded by its manager first; playlistReady then plays the track.
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            pendingSeek = seek;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    // A cancelled load intent is ignored, and the PLAY then waits until some
                    // manager reports the playlist.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                }
            }
            return;
        }
        // The same prepared track only seeks and resumes. A track that is still preparing is not
        // prepared yet, so it falls through and starts over.
        if (prepared && index == playingIndex && playlist != null && playlist.getCurrentIndex() == index) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index, seek);
    }

    private void play(int index, int seek) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player goes first; releasing also stops position updates and clears prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Set before the source is opened, so an error message from fail names this track.
        playingIndex = index;
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            String cachedPath = cacheService != null && cacheService.hasFile(item.uri) ? cacheService.getFilePath(item.uri) : "";
            // The downloaded file is used when the cache service knows one and it still exists on
            // disk; otherwise the item's own source is used.
            downloadedPlaying = cachedPath.length() > 0 && new File(cachedPath).exists();
            // Streaming means the data comes from the network: the source is neither a downloaded
            // file nor an asset or device file.
            streaming = !downloadedPlaying && !item.isLocal();
            if (downloadedPlaying) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder when it has one, so folder "music" and
                // uri "a.mp3" open "music/a.mp3". The descriptor is closed once the data source is
                // set.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Reset for each track, so a pause requested for the previous track does not carry
            // over.
            seekOnPrepare = seek;
            pauseOnPrepare = false;
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
            // Preparation is asynchronous; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Bad paths, missing assets and player state errors all end in fail.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Only a positive position seeks; 0 and -1 both start at the beginning.
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        // With autoplay off, or after a pause during preparation, the track waits paused at its
        // start or seek point.
        if (autoplay && !pauseOnPrepare) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** The repeat mode decides: the next track, the same one again, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playlist != null ? playlist.advance(Playlist.AdvanceTrigger.AUTO) : -1;
        if (next == -1) {
            // stop also ends the service when no screen is bound.
            stop();
        } else {
            play(next, 0);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcastPosition();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // true marks the error as handled, so the player does not also call onCompletion.
        return true;
    }

    private void fail(String reason) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, getCurrentItem().title, reason)));
    }

    private void pause() {
        // In any other state a pause is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            // The player cannot pause before it is prepared, so the request is kept for
            // onPrepared.
            pauseOnPrepare = true;
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // A bound screen keeps the service alive, and onUnbind ends it later if it is still
        // stopped.
        if (!active) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // With prepared false, position, duration and seek calls return -1 or do nothing.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state.
            playlist.playbackState = newState;
        }
        // Carries the state name, the player type and the current track as a parcel.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
        // Removing first keeps a single update loop even when Playing is set twice.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    private void broadcastPosition() {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition())
                .putExtra(EXTRA + "FILE", getCurrentItem().uri));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track last started, or AudioItem.empty(). */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(playingIndex) : null;
        // Falls back to the shared empty item, which hasNowPlaying tests by identity.
        return item != null ? item : AudioItem.empty();
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Like getPosition, -1 until prepared.
        return prepared ? player.getDuration() : -1;
    }

    /** The new position is broadcast once the seek is done. */
    public void seekTo(int position) {
        // Before preparation the request is dropped; handlePlay passes a seek for a new track
        // through play's seek argument instead.
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isDownloadedPlaying() {
        return downloadedPlaying;
    }

    public PlaybackState getState() {
        return state;
    }

    public PlaybackState getPlaybackState() {
        // Same value as getState.
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** A screen drives the service; until it unbinds, a stop does not end the service. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether a prepared track starts at once. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist, the mode is not kept.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean hasNowPlaying() {
        // A stopped service, or no current track, means nothing is playing.
        return state != PlaybackState.Stopped && getCurrentItem() != AudioItem.empty();
    }

    public String getNowPlayingText() {
        return hasNowPlaying() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        // Each action is the shared prefix plus the command, as in
        // com.pritafen.pianomusic.audio.action.PLAY; onStartCommand compares against these same
        // getters.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
