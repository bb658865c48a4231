/*
 * Lists podcast episodes in a RecyclerView and controls playback by sending action intents to a
 * bound AudioService, while a bound AudioCacheService keeps per-URI download status and saved
 * resume positions. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand a JSON file. That answer arrives as a local
 * broadcast, which PlaylistManagerReceiver turns into a new playlist, a sync with the audio
 * service and a list refresh. onStart binds both services and registers four receivers and onStop
 * releases them, so bindings and receivers exist only between those two callbacks. The playlist
 * field is shared by the activity, the audio service and CacheStateTask, and auto-play waits until
 * both a playlist and a connected audio service exist. Ringtone, notification and alarm actions
 * pass a write-settings check and a storage-permission check, with the request code and track
 * index parked in fields until the answer returns.
 */
package com.pritafen.pianomusic;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast playlist screen. Lists the episodes and handles clicks in the list, its context menu,
 * the audio control buttons and broadcasts from the audio, cache, ringtone and playlist services.
 */
public class Podcast_1577418881_9497735d7d_eedfe0adaf
    extends AndromoActivity
    implements View.OnClickListener, PlaylistListeners.ItemClickListener,
        PlaylistListeners.ContextMenuListener, PlaylistAdapter.AdapterCallbacks, PlaylistAdapter.AdapterListener {

    /**
     * Preference file for the repeat mode only, written by setRepeatMode and read by
     * currentRepeatMode; the list index, playback state and current track keys go instead to the
     * activity's own getPreferences file in saveListPosition and restoreListPosition.
     */
    private static final String PREFS_NAME = "com.pritafen.pianomusic.SoundBoardActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String PREF_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with one of these as its
     * group and the track index as its item id, and onContextItemSelected switches on the group to
     * choose the action, so the values must stay distinct from each other.
     */
    private static final int MENU_GROUP_RINGTONES = 1;
    private static final int MENU_GROUP_NOTIFICATIONS = 2;
    private static final int MENU_GROUP_ALARMS = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, a pending metadata fetch, the refresh spinner and the status line survive a
     * configuration change. KEY_LAST_BAD_HTML carries the stream URI whose metadata fetch failed.
     */
    private static final String KEY_GETTING_INFO_TRACK_ITEM = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_REFRESH_ANIMATING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Request codes handed to requestPermissions and echoed back to onRequestPermissionsResult,
     * which maps each one to its RingtoneManager type; the same codes are parked in
     * pendingPermissionRequest. REQUEST_WRITE_SETTINGS instead returns through onActivityResult
     * after the system settings screen closes.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown, until removeDialog discards the built
     * instance.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Player type sent with play intents and set on the audio service each time this screen hands
     * it a playlist.
     */
    static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Static, so shared by every instance of this screen; when false onCreateItemContextMenu
     * leaves out the two download entries while cancel and stream are still decided on their own.
     */
    private static boolean downloadAllowed = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last status message, kept so onSaveInstanceState can store it and onCreate can put it back
     * on the title view.
     */
    private String statusText;

    /**
     * Filled from the binder in audioServiceConnection and set to null in onDestroy; because
     * binding is asynchronous, handlers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBinding turns true when bindService is called and cacheServiceBound when the
     * connection arrives; onStart binds only while both are false, and onStop clears both after
     * unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Set when the cache connection arrives and cleared in onStop; while it is null, the download
     * and delete actions go out as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Most recently started cache-state pass; each service connection and each LOADED cache
     * broadcast starts a new one, and onStop cancels the current one.
     */
    private Podcast_1577418881_9497735d7d_eedfe0adaf.CacheStateTask cacheStateTask;

    /**
     * Inflated layout of the track-info dialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, written by showTrackInfo and read by onPrepareDialog;
     * because these values are also saved in the bundle, a recreated activity can rebuild the
     * dialog without fetching metadata again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched, set before the progress dialog is shown and cleared by
     * showTrackInfo; saved in the bundle so onCreate can tell that a fetch was still pending.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    volatile String lastBadHtml; // stream URI whose metadata is not fetched again
    /**
     * True when Playlist.loadFromResources reports that the track types need the playlist manager;
     * it gates loading the saved file, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; refreshPlaylistView or the
     * audio connection, whichever first has both a playlist and the service, tries track 0 and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; while null, startRefreshAnimation only records the request in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried in
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo schedules the dialog until its OK button or a cancel
     * clears it; saved in the bundle, where onCreate also uses it to load the playlist file with a
     * max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Current playlist; replaced by the playlist manager's result on load or expand, and by the
     * audio service's own instance when the two match on connection.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * -1 until onCreate fills in the default theme id; the theme name from it is the fallback
     * share text.
     */
    private int themeId = -1;
    private int toolbarColor;

    /**
     * A ringtone request waiting on a permission answer: the request code and the track index,
     * both -1 when nothing is pending; dialog buttons, cancels, results and the granted path all
     * reset them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    private int unsetPosition = -536870913;
    private int unsetOffset = -536870913;

    private boolean audioServiceConnected = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by blinkTask; a run shows the time text when this is true and hides it when false,
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so it posts to the main looper; metadata
     * callbacks use it to dismiss and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent; tried once a playlist and
     * the audio service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Toggles the visibility of the current time text on each run.
     */
    private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setTimeText has looked the time view up. The first run hides the
            // text because blinkVisible starts false, the next shows it, and so on.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while audio is playing.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 from the service means none is known and is shown as 0:00. The
            // runnable reposts itself after 1000 ms only while the service reports playing, so the
            // loop ends on its own once playback pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1577418881_9497735d7d_eedfe0adaf.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a pending intent that starts playing the given track in the audio service.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist pl,
                                                  int track, String title, int requestCode) {
        // requestCode keeps pending intents for different tracks apart: with flags 0, getService
        // hands back an existing pending intent when both the request code and an equal intent
        // match, instead of making a new one.
        Intent intent = buildPlayIntent(context, pl, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the intent that makes the audio service play the given track of the playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist pl,
                                         int track, String title) {
        // The action names the service's play command; the extras carry the track index, the
        // player type, the playlist id when a playlist is given, the playlist manager's action
        // prefix, the title when non-empty, and a pending load intent for the playlist JSON file.
        Intent intent = new Intent("com.pritafen.pianomusic.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", track);
        intent.putExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

        if (pl != null) {
            intent.putExtra("com.pritafen.pianomusic.extra.PLAYLIST_ID", pl.playlistId);
        }
        intent.putExtra(
                "com.pritafen.pianomusic.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getActionPrefix()
        );
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.pritafen.pianomusic.extra.TITLE", title);
        }
        Intent plIntent = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.createLoadIntent(context, "Podcast_1577418881_9497735d7d_eedfe0adaf_playlist.json");

        // A fresh request code from RequestCodeGenerator keeps this pending load intent from being
        // matched with one made earlier for an equal intent.
        intent.putExtra("com.pritafen.pianomusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), plIntent, 0));

        return intent;
    }

    /**
     * Builds the share text: title, then album, artist and formatted pubDate in parentheses joined
     * by commas, then a space and the URI, all put into the listening_to string. Example: title
     * "Ep 1", artist "Ann", no album or date, URI "u" gives "Ep 1 (Ann) u". With no title the URI
     * alone is used, and with neither an empty value is formatted.
     */
    private String describeAudioItem(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.pubDate;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // pubDate is parsed by DateParser and shown as an abbreviated date
                            // without a time; the three branches differ only in where the commas
                            // go.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    }
                    title += ")";
                }
                // title is non-empty at this point, so a space always separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                nowPlaying = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Parks the request code and index first, because the rationale dialog, the permission result
     * and onActivityResult all read them back from the fields. When storage permission is already
     * granted the ringtone is set at once with the type matching the code and the pair is cleared;
     * otherwise the system request goes out, preceded by a rationale dialog when Android asks for
     * one.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field rather than the parameter; both hold the same
                                // code, set at the top of this method.
                                ActivityCompat.requestPermissions(Podcast_1577418881_9497735d7d_eedfe0adaf.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining the rationale drops the parked request, so nothing
                                // stays pending.
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Podcast_1577418881_9497735d7d_eedfe0adaf.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist JSON, passing the age limit as an
     * extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, where the latter falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.action.LOAD", null, this, Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.class);
        intent.putExtra(
                "com.pritafen.pianomusic.PlaylistManager.extra.FILENAME", "Podcast_1577418881_9497735d7d_eedfe0adaf_playlist.json");
        intent.putExtra(
                "com.pritafen.pianomusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Displays the track information dialog.
     * @param item
     * @param info
     */
    private void showTrackInfo(AudioItem item, AudioInfo info) {
        // The running-fetch fields are cleared at once, while the dialog work is posted to the
        // main-thread handler because callers include metadata callbacks and the asset error path.
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String headline = item.title;
                    String shoutcast;

                    // AudioInfo.empty(), compared by reference, means no metadata; the error paths
                    // pass it, so the dialog then shows only the title and the item's own
                    // description. With real info the headline gets a blank line and the info
                    // description when that is non-empty, and the status row gets describeStatus.
                    if (info != null && info != AudioInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            headline += newLine + newLine + info.getDescription();
                        }

                        shoutcast = info.describeStatus(Podcast_1577418881_9497735d7d_eedfe0adaf.this);
                    }
                    else {
                        shoutcast = "";
                    }
                    trackInfoTitle = headline;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // scroll offset restarts at the top for each newly fetched dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast_1577418881_9497735d7d_eedfe0adaf.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    /**
     * Applies the mode to the service and the current playlist, then stores its enum name under
     * PREF_REPEAT with commit, which writes synchronously, for currentRepeatMode to read back. A
     * toast appears only when msg is non-empty: the repeat button passes one and the options menu
     * passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument;
     * cancelListener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Returns false for a null URI, so no fetch starts, and for the URI whose last stream fetch
     * failed, so that URI is not fetched again; the caller then shows the dialog without metadata.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used where canWriteSettings is false. The OK button opens the system write-settings page for
     * this package with REQUEST_WRITE_SETTINGS; onActivityResult checks again and, if allowed,
     * continues with setRingtoneWithPermission using the parked code and index.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.pianomusic"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track that the
     * service is currently on when both playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a list, the new list is checked against it: if isSameAs
        // reports the service's list and the activity's field as one, the index step is skipped;
        // if the service's list fails matches against the new one, the method returns without
        // handing anything over. Otherwise the index comes from the service's current index when
        // that item matches the service's current item, else from looking the current item up in
        // the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 no longer matches its current
                    // item; the current item is searched in the new list, first as an item and
                    // then by URI, and a hit at 5 becomes the new current index. With no hit the
                    // new list's index is left as it was.
                    if (index == -1 || servicePlaylist.getItem(index) == null || !servicePlaylist.getItem(index).matchesItem(audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list, even when the index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every hand-over to the service in this class is paired with the podcast player type.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * Stores the text for the bundle and shows it on the title view, looking the view up only
     * while the cached reference is null; playTrackAt and onStop clear that reference so the next
     * call finds the view again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Initiates playback of the track at the given index, regardless of playback state.
     * @param trackIndex index of the track to play.
     */
    private void playTrackAt(int trackIndex) {
        // The index is set on the playlist first, so the list handed to the service already points
        // at the chosen track. The item comes from the adapter, so nothing plays until the adapter
        // exists.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        // The play intent carries the track index and, when the cache service has a stored
        // position of zero or more for the URI, a SEEK_TO extra; a stored 90000 sends SEEK_TO
        // 90000, while a negative value sends none.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.pritafen.pianomusic.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;

            // When the service is not yet connected the same intent is also used to bind, so
            // audioServiceConnection runs once the service is up.
            if (!audioServiceConnected) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the selected ringtone item as the system's new ringtone,
     * notification, or alarm sound.
     * @param index of the sound board track item to set.
     */
    private void setRingtoneFromItem(int index, int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // for TYPE_RINGTONE a telephony radio; each failure shows a long toast. Only when all pass
        // does SetRingtoneService get the item, the playlist folder and the type, and it answers
        // with a broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritafen.pianomusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritafen.pianomusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pritafen.pianomusic.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the given ringtone/notification/alarm type.
     * @param ringtoneType
     * @return
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Resource label for the three RingtoneManager types, used in toasts; any other value
        // throws IllegalArgumentException, and callers here pass only those three.
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        }
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    /**
     * Event name used for analytics events.
     * @return
     */
    private static String getAnalyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Makes the playlist manager service expand the playlist from the resources and save it.
     */
    private void expandPlaylist() {
        // Publishes the expander's playlist to the manager before sending EXPAND with the resource
        // array ids for files, titles, descriptions and types, the JSON filename and a save flag.
        // PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED and on an
        // ERROR whose status is ERROR_EXPANDING.
        final Intent intent = new Intent(
                "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The static branch of onCreate uses the same name, so both paths build under it.
        expander.name = "Podcast_1577418881_9497735d7d_eedfe0adaf/podcast_playlist_2";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf_Episode";

        Playlist list = expander.build();
        Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.setLoadedPlaylist(list);
        intent.putExtra("com.pritafen.pianomusic.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_files);
        intent.putExtra("com.pritafen.pianomusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_titles);
        intent.putExtra("com.pritafen.pianomusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_descriptions);
        intent.putExtra("com.pritafen.pianomusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_types);
        intent.putExtra("com.pritafen.pianomusic.PlaylistManager.extra.FILENAME", "Podcast_1577418881_9497735d7d_eedfe0adaf_playlist.json");
        intent.putExtra("com.pritafen.pianomusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Refreshes the list view from the playlist and starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        // Does nothing until the RecyclerView exists. The first call creates the adapter, later
        // calls swap the playlist into the existing one and attach the cache service when bound.
        // The saved list position is then restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, cacheService
                    )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreListPosition();

        // Auto-play: an explicit AutoPlayTrack wins over the pending first track. Either one
        // starts only when the service is loading, or paused on a different playlist, so playback
        // already running is left alone. Both flags are cleared whether or not anything played, so
        // auto-play is tried once here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /** The repeat mode that setRepeatMode stored, OFF until one is chosen. */
    private Playlist.RepeatMode currentRepeatMode() {
        // Read from preferences on every call, so a change made by setRepeatMode takes effect at
        // once; PlaylistManagerReceiver gives this value to each delivered playlist.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist or
     * delivered by the manager, and read by the shuffle button.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Restores the user's current index in the playlist when the activity was last closed.
     */
    private void restoreListPosition() {
        // Reads PREF_LIST_INDEX from the activity's own preference file, 0 by default, so a first
        // visit starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int current = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(current);
            }
        }
    }

    /**
     * Looks the time view up only while the cached reference is null; blinkTask reads the same
     * field.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Saves the currently visible index in the list view, so it can be
     * restored the next time the activity is created.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, using 0 when none is fully visible, as with an empty
        // list. The playback state name and current index are written alongside when a playlist
        // exists, and commit writes them synchronously.
        if (layoutManager != null) {
            int completeItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeItem == RecyclerView.NO_POSITION) {
                completeItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, completeItem);
                    if (playlist != null) {
                        editor.putString(PREF_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, paused or stopped included; prev and
     * next then go through the service, and AudioServiceReceiver ignores broadcasts while it is
     * false.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without a voice radio, where setRingtoneFromItem refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * MEDIA_MOUNTED means shared storage is present with read and write access;
     * setRingtoneFromItem requires it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /********************
     *
     * Refresh action animation methods
     *
     */

    private void startRefreshAnimation() {
        // expandActionView shows the refresh item's action view. Without the item yet, the request
        // is stored in refreshAnimating and onCreateOptionsMenu starts it once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the stored request even when the menu item is missing, so a later onCreateOptionsMenu
     * does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * Saves the playlist as a JSON file in local cache.
     */
    private void savePlaylist() {
        // Publishes the current playlist to the manager before sending SAVE with the JSON
        // filename; the manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent(
                "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.action.SAVE", null, this, Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.class);
        intent.putExtra(
                "com.pritafen.pianomusic.PlaylistManager.extra.FILENAME", "Podcast_1577418881_9497735d7d_eedfe0adaf_playlist.json");
        Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the clicked track.
     * @param index index of the clicked track.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored. The episode screen gets
        // the index in TRACK_INDEX and the playlist through the manager's loaded-playlist slot;
        // CLEAR_TOP reuses an episode screen already on the back stack and closes those above it.
        // The launch is routed through AdManager.load with an ActivityLauncher wrapping the
        // intent.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1577418881_9497735d7d_eedfe0adaf_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.load(this, new ActivityLauncher(this, intent));
    }

    /**
     * Fills the context menu of a track with the actions that fit its cache and playback state.
     * @param menu Context menu to fill.
     * @param index index of the track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item id, which onContextItemSelected reads back.
        // Playback and cache entries need the cache service; without it only Track info and, when
        // enabled, Share appear. The first branch covers downloadable remote items with no cached
        // file, the second covers local, cached or non-downloadable items.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean currentTrack = true;
                if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.hasFile(item.uri)) {
                    if (downloadAllowed) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; Download and play is also held back while the item is
                        // streaming.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running, whatever downloadAllowed
                    // says.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // currentTrack stays true only when the service holds this playlist and
                    // isAvailable accepts the index; pause, stop and the live rewind check depend
                    // on it.
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isAvailable(index)) {
                        currentTrack = false;
                    }
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a position above zero: the live service position when this is
                    // the current track and it is playing or paused, otherwise the progress the
                    // cache service stored for the URI.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isAvailable(index)) {
                        currentTrack = false;
                    }
                    // Uses the playlist's stored playback state: Play is hidden only for the
                    // current track while Playing, Pause shows while Playing or Preparing, and
                    // Stop shows unless Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service holds a file for the URI.
                    if (item != null && cacheService.hasFile(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is added for any valid index; Share depends on shareEnabled.
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1577418881_9497735d7d_eedfe0adaf_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Event handler invoked when an activity that this activity launched has finished.
     * @param request The request code given when the activity was started.
     * @param result Either Activity.RESULT_OK or Activity.RESULT_CANCELED.
     * @param intent The return intent that was passed by the started activity.
     */
    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        // The result code is not consulted; canWriteSettings is asked again, and if the grant now
        // holds, the parked request moves on to the storage-permission step. The base class sees
        // every result afterwards.
        if (request == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Proceed with ringtone settings request.
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            }
            else {
                // User did not grant permission.
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(request, result, intent);
    }

    /**
     * Event listener for the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Event listener that responds to view click events.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist over and starts the playlist's current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", position);
                    intent.putExtra(
                            "com.pritafen.pianomusic.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST
                    );
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track; otherwise
                // only the local index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Same as prev but forward, with the MANUAL trigger passed to advance.
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                String message = "";

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the stored mode each
                // time so the cycle carries on across restarts; each step shows its own toast.
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Event listener for context menu item selections.
     * @param item Selected menu item.
     * @return true when the item's group is handled here, else the value of super.onContextItemSelected().
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu. Every known group
        // reports the event handled even when it did nothing, such as a disallowed ringtone action
        // or a null playlist; unknown groups and an id of -1 go to the base class.
        boolean eventHandled = false;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            String action = null;
            Intent intent = null;

            switch (groupId) {
                case MENU_GROUP_RINGTONES: {
                    // Two gates come first: the system write-settings grant, asked for through
                    // requestWriteSettings when missing, then storage permission in
                    // setRingtoneWithPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_NOTIFICATIONS: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_ALARMS: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_SHARE: {
                    // Shares plain text built by describeAudioItem through an ACTION_SEND intent,
                    // falling back to the theme name when the text is empty.
                    if (shareEnabled) {
                        // Prepares to share the track item at this index with others.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = describeAudioItem(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getThemeName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // gettingTrackItem to decide which fetch to start.
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // A fresh request code keeps this pending play intent distinct from
                            // earlier ones. With the cache service bound, download is called
                            // directly with the intent; otherwise a DOWNLOAD intent with AUTOPLAY
                            // and AUTOPLAY_INTENT reaches the service unbound. Streams and
                            // non-downloadable items are skipped without a message.
                            int requestCodeBase = RequestCodeGenerator.next();
                            PendingIntent onQueueIntent =
                                    buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCodeBase);
                            if (onQueueIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, onQueueIntent);

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    action = "com.pritafen.pianomusic.AudioCache.action.DOWNLOAD";
                                    intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY_INTENT", onQueueIntent);
                                    startService(intent);

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (cacheService != null) {
                                // Plain download without auto-play, through the bound service or,
                                // when unbound, a DOWNLOAD intent with AUTOPLAY false.
                                cacheService.download(audioItem.uri, false);
                            }
                            else {
                                action = "com.pritafen.pianomusic.AudioCache.action.DOWNLOAD";
                                intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Needs the bound cache service; cancel has no intent path.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY: {
                    // Stream and Play both call playTrackAt with the chosen index.
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Acts only when the service holds this playlist and isAvailable accepts the
                    // index; the service is marked active before the pause intent is sent. Stop
                    // below follows the same rule.
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index);
                        if (playingThisTrack) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setActive(true);

                            action = audioService.getPauseAction();
                            intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index);
                        if (playingThisTrack) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setActive(true);

                            action = audioService.getStopAction();
                            intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_REWIND: {
                    // With this playlist in the service, playback seeks to 0 and the stored
                    // progress is reset; otherwise only the stored progress is reset, so the next
                    // playTrackAt sends SEEK_TO 0. The list is redrawn whenever something changed.
                    boolean updateView = false;
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index);
                        if (playingThisTrack) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setActive(true);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            updateView = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                            updateView = true;
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case MENU_GROUP_DELETE: {
                    // Deletes the cached file through the bound service or a DELETE intent; the
                    // DELETED broadcast then shows a toast when the URI belongs to this playlist.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item1.uri);
                            }
                            else {
                                action = "com.pritafen.pianomusic.AudioCache.action.DELETE";
                                intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    eventHandled = true;
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        // Reached after a handled group, which returns true, or with an item id of -1, which goes
        // to the base class.
        return (eventHandled || super.onContextItemSelected(item));
    }

    /**
     * Sets up the list and loads or expands the playlist.
     * @param savedInstanceState Last saved state, or null if first time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout manager is attached before the playlist is built, because refreshPlaylistView
        // restores the scroll through it. Saved state is read next, then the auto-play flags, then
        // the playlist is loaded, expanded or built.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Podcast_1577418881_9497735d7d_eedfe0adaf.this);

        setToolbarTitle(R.string.Podcast_1577418881_9497735d7d_eedfe0adaf_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getDefaultThemeId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_INFO_TRACK_ITEM);
            // A restored pending fetch counts as track info pending even when the dialog was not
            // yet showing.
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(KEY_REFRESH_ANIMATING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }
        boolean resumingNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            resumingNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh start that did not come from a
        // notification; restored activities and notification taps keep whatever the service is
        // doing.
        autoPlayPending = (savedInstanceState == null && !resumingNotification);

        // When the manager is already loading or expanding, no second request is sent; the running
        // one answers through PlaylistManagerReceiver.
        if (!Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.isLoadingOrExpanding(this)) {
            // Loads the playlist if no load is running.
            playlistExpandable = Playlist.loadFromResources(
                    this, R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_types, R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_files);
            // loadFromResources reports whether the track types need expanding; if so the saved
            // JSON is requested and the refresh item is kept.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. An open or pending track-info dialog passes
                // 0 instead.
                long maxAge = 24L * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // Not expandable, static list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The static list is built here from the four resource arrays and shown right
                // away, with no round trip through the manager.
                expander.name = "Podcast_1577418881_9497735d7d_eedfe0adaf/podcast_playlist_2";

                expander = expander.withResources(
                        this,
                        R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_files,
                        R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_titles,
                        R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_descriptions,
                        R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_types
                );

                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf_Episode";

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start reads the resources again; a restored activity already has
            // playlistExpandable and needRefreshAction from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.loadFromResources(
                        this, R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_types, R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.isExpanding(this);

            // Resumes the spinner for an expansion started earlier.
            if (isExpanding) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Indeterminate progress shown while metadata loads; cancelling it stops the task and
            // removes the dialog so the next showDialog builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Podcast_1577418881_9497735d7d_eedfe0adaf.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists; removeDialog discards the built instance.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog. OK and cancel
                // both clear showingTrackInfo, so the saved flag no longer marks the dialog open.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Creates the Android options menu, populating it with our custom items.
     * @param menu Options menu object created, to which menu items may be added here.
     * @return true so that the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced to show as an action with its icon, or removed when
        // shareMenuEnabled is false. The refresh item is kept only when needRefreshAction is set,
        // and a spinner requested earlier starts now that the item exists. The base class's
        // three-argument variant produces the return value.
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem menuItem = null;
        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load into the content layout after the base class's delayed handling.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Does cleanup when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels the metadata task with interruption and drops the references to the item and the
        // audio service before the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Event listener when the user selects an options menu item.
     * @param item The menu item that was selected.
     * @return true when the item is consumed here, else the value of super.onOptionsItemSelected().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries need a playlist and otherwise fall through to the base class; they pass
        // no toast text. Stop, refresh, share, jump and preferences are consumed here.
        boolean eventConsumed = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    eventConsumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    eventConsumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    eventConsumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                eventConsumed = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // The position is saved first, so the restoreListPosition call in
                // refreshPlaylistView brings the list back to it after the expansion.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                eventConsumed = true;
                break;
            }
            case R.id.share: {
                String trackName = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // followed by the current item's URI. Without a service track it describes the
                // playlist's current item, and with nothing at all it names the theme.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += item1.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackName = describeAudioItem(playlist.getCurrentItem());
                    }
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppUtils.getThemeName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                eventConsumed = true;
                break;
            }
            case R.id.goto_current_track: {
                // Opens the episode screen only when the service holds this playlist and the
                // playlist has a current index; otherwise a toast says there is no current track.
                // The item is consumed either way.
                if (playlist != null && audioService != null) {
                    boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playlistMatch && index != -1) {
                        // Launches the Episode activity for the current track.
                        Intent intent = new Intent(this, Podcast_1577418881_9497735d7d_eedfe0adaf_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.setLoadedPlaylist(playlist);
                        eventConsumed = true;

                        startActivity(intent);
                    }
                }
                if (!eventConsumed) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    eventConsumed = true;
                }
                break;
            }
            case R.id.preferences: {
                eventConsumed = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
        }
        return eventConsumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)
                    );
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Dialogs built by showTrackInfo always carry empty artist, album and year, so
                // those rows are hidden for them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog's layout pass;
                        // trackInfoScrollY comes from the bundle or is 0 for a newly fetched
                        // dialog.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                // Streams are fetched with StreamInfoTask unless the URI failed before; a failure
                // records the URI in lastBadHtml, so later requests for it open the dialog without
                // metadata.
                if (item.type.isStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackItem = item;
                        MetadataHandler metadataHandler = new MetadataHandler() {
                            @Override
                            void onError() {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, AudioInfo.empty());
                            }

                            @Override
                            void onReceived(AudioInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataHandler);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A null or failed stream URI opens the dialog without metadata.
                    showTrackInfo(item, AudioInfo.empty());
                    return;
                }
                gettingTrackItem = item;
                MetadataHandler metadataHandler = new MetadataHandler() {
                    @Override
                    void onError() {
                        showTrackInfo(item, AudioInfo.empty());
                    }

                    @Override
                    void onReceived(AudioInfo info) {
                        showTrackInfo(item, info);
                    }
                };

                // Assets are read through an AssetFileDescriptor at folder/URI: folder "audio" and
                // URI "a.mp3" give "audio/a.mp3", and an empty or null folder leaves "a.mp3".
                // Other items go to RemoteInfoTask with the URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataHandler);
                    metadataTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // If the asset can't be opened, the fetch state is cleared and the dialog
                        // opens without metadata, posted to the main thread.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, AudioInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataHandler);
                metadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, such as a restore without one, the progress dialog is removed and an
            // error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Updates the options menu before it is displayed, showing or hiding the "jump to current track menu item"
     * depending on whether there is a current track.
     * @param menu Options menu object that can be modified here.
     * @return true so that the menu is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = (MenuItem)menu.findItem(R.id.goto_current_track);
        // The jump item shows only when the service holds this playlist and the playlist has a
        // current index, the same test its handler uses.
        if (mi != null) {
            boolean showJumpMenuItem = false;

            if (playlist != null && audioService != null) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playlistMatch && index != -1) {
                    showJumpMenuItem = true;
                }
            }
            mi.setVisible(showJumpMenuItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the callback when user permission is granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant applies the parked index with the type for the request code; a denial does
        // nothing. Unknown codes go to the base class, and the parked pair is cleared after every
        // result.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                // Else permission not granted, do not do anything.
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                // Else permission not granted, do not do anything.
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                // Else permission not granted, do not do anything.
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Re-expands or reloads an expandable playlist, depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh here, driven by the manager's stored status: EXPANDED
        // expands again, SAVED reloads the file with the 24-hour age limit, and other statuses
        // leave the list alone.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.readStatus(Podcast_1577418881_9497735d7d_eedfe0adaf.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60 * 60 * 1000; // 24 hours
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Cache the activity state during device rotation and other configuration changes.
     * @param savedInstanceState Output bundle to receive saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the key is left out and onCreate reads 0. lastBadHtml is kept so a failed
        // stream is not fetched again after recreation.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_INFO_TRACK_ITEM, gettingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_REFRESH_ANIMATING, refreshAnimating);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio and cache services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Binds the audio service with a START action without starting it, while the cache service
        // is both started and bound with BIND_IMPORTANT. Each receiver is registered only while
        // its field is null, and onStop nulls them, so each start registers once.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        Intent intent = null;
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            intent = new Intent("com.pritafen.pianomusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            intent = new Intent("com.pritafen.pianomusic.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        }
        else {
            // When already bound, the shared cache file is merged again and the per-screen cache
            // file made current, as the connection callback does on the first bind.
            if (cacheServiceBound && cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrentFile("Podcast_1577418881_9497735d7d_eedfe0adaf_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            // Cache broadcasts about downloads, status changes, deletion, loading, cancellation
            // and errors.
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.DELETED");
            filter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.LOADED");
            filter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.pianomusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.pianomusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.pianomusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.pianomusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.pianomusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Stops or releases resources when the activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back through the manager unless the manager reports it is
        // already saving or expanding.
        if (playlistExpandable && !Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheObserver(null);
        }
        // requestSave receives the cache service before the field is cleared below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so later lookups find them in the current layout, and the
        // spinner is stopped together with its stored request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch color, so the previous toolbar color stays.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the layout for this activity.
     */
    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the title and time views and contentAdLayout looked up
        // elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect, when this screen has a playlist, a service with no or an empty playlist takes
     * it; a service with a matching list keeps its own, and this screen adopts that same instance
     * so both work on one object. A cache-state pass and any pending auto-play follow, and the
     * options menu is rebuilt so the jump item reflects the new state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                }
                else {
                    boolean playlistMatch = playlist.matches(audioPlaylist);
                    if (playlistMatch) {
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                cacheStateTask = new CacheStateTask();
                if (cacheStateTask != null) {
                    cacheStateTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
        }
    };

    /**
     * On connect the shared audio_cache.dat is merged before the per-screen cache file becomes
     * current; the service is marked active when it holds this playlist, the adapter gets the
     * cache service and a cache-state pass starts. On disconnect the bound flag and the cache
     * observer are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrentFile("Podcast_1577418881_9497735d7d_eedfe0adaf_cache.dat");

            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            cacheStateTask = new CacheStateTask();
            if (cacheStateTask != null) {
                cacheStateTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheObserver(null);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pritafen.pianomusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritafen.pianomusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: LOADED and EXPANDED replace the playlist with the manager's copy,
     * give it the stored repeat and shuffle modes, sync it with the service and refresh the list;
     * NOT_LOADED falls back to expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when a service
                // exists and has either no playlist or one that matches. A bound service with a
                // null playlist gives true; no service gives false.
                boolean autoPlay = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist loadedList = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // Every loaded list gets the stored repeat mode and the shuffle mode from
                    // currentShuffleMode, replacing the values read from the file.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing runs before refreshPlaylistView, so the auto-play check there
                    // compares against the list the service may already hold.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is written back through the manager; the expanded
                    // branch below does not do this because the EXPAND request already asked for a
                    // save.
                    savePlaylist();

                    // With autoPlay true the service gets the new list even when
                    // syncServicePlaylist returned early.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist loadedList = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner whether or not a list came back.
                stopRefreshAnimation();
            }
            else if ("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pritafen.pianomusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list, LOADED for either cache file starts a new cache-state pass
     * and redraws, DELETED shows a toast when the URI is in this playlist, and ERROR shows a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritafen.pianomusic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.pritafen.pianomusic.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.pritafen.pianomusic.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (index != -1) {
                        Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.pritafen.pianomusic.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast_1577418881_9497735d7d_eedfe0adaf_cache.dat")) {
                        cacheStateTask = new CacheStateTask();
                        if (cacheStateTask != null) {
                            cacheStateTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.pritafen.pianomusic.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.pritafen.pianomusic.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback does not move this seek bar or status line. STATE_CHANGED redraws the list,
     * POSITION_CHANGED moves the seek bar and time text, and ERROR puts the message on the title
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pritafen.pianomusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pritafen.pianomusic.extra.STATE");
                int player_type = intent.getIntExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pritafen.pianomusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pritafen.pianomusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.pritafen.pianomusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.pritafen.pianomusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pritafen.pianomusic.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache statuses of the playlist's items in line with the downloaded files
     * and the audio service's playback state.
     */
    final class CacheStateTask extends AsyncTask<Void, Object, Boolean> {
        /**
         * Cancellation needs no cleanup here; onPostExecute checks isCancelled itself before
         * redrawing.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean cacheUpdated) {
            // Redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && cacheUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void[] dummy) {
            // Works on a snapshot of the playlist field, so a list swapped in by
            // PlaylistManagerReceiver during the pass does not change the list being walked.
            Playlist playlist = Podcast_1577418881_9497735d7d_eedfe0adaf.this.playlist;
            // The services are read once too: onStop and onDestroy clear the fields while an
            // earlier task may still be running.
            AudioCacheService cacheService = Podcast_1577418881_9497735d7d_eedfe0adaf.this.cacheService;
            AudioService audioService = Podcast_1577418881_9497735d7d_eedfe0adaf.this.audioService;
            if (playlist != null && cacheService != null) {
                boolean cacheUpdated = false;

                // Network state is read once per pass; the Wi-Fi flag is part of every file check
                // below, so off Wi-Fi pinned items lose their cached flag and downloaded items
                // drop to NONE.
                final boolean wifi = NetworkState.isWifi();
                final boolean networkConnected = NetworkState.isConnected();

                if (audioService != null) {
                    boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, nowPlaying is AudioItem.empty(), so
                    // matchesItem finds no current item in this list.
                    AudioItem nowPlaying = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();

                    // isCancelled is checked for each item, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        boolean equivalent = item.matchesItem(nowPlaying);

                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // Pinned items keep their cached flag only on Wi-Fi with a non-empty
                            // file path whose file exists; any failing check clears it.
                            // Downloaded, unpinned items get the flag under the same checks and
                            // otherwise drop to NONE.
                            if (cacheItem.pinned) {
                                if (!(wifi && cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cacheService.getFilePath(uri))).exists())) {
                                    cacheService.setCached(uri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (wifi && cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cacheService.getFilePath(uri))).exists()) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                cacheUpdated = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued items are downloaded again when a network is up, provided
                            // they are downloadable and not streams; PLAYING or STREAMING marks on
                            // anything other than the service's current item in this list become
                            // STOPPED.
                            if (networkConnected && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                    (!playlistMatch || !equivalent)) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The current item then takes its status from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; in any other service state
                        // it keeps what the steps above left.
                        if (playlistMatch && equivalent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheUpdated = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; continue skips the
                    // change flag for pinned items that pass and for items in other states.
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (wifi && cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cacheService.getFilePath(uri))).exists()) {
                                    continue;
                                }
                                cacheService.setCached(uri, false);
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (wifi && cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cacheService.getFilePath(uri))).exists()) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                continue;
                            }
                            cacheUpdated = true;
                        }
                    }
                }
                // True when any item's cache state was written, which tells onPostExecute to
                // redraw.
                return cacheUpdated;
            }
            else {
                return false;
            }
        }
    }
}
