/*
 * Builds its list view in code, asks the playlist manager service to expand the four track arrays,
 * and swaps the adapter's playlist each time the manager's expansion broadcast arrives. A tapped
 * track starts one worker thread, held in lookup, that fetches a stream's status or a file's tags.
 * Every result reaches the main thread through postResult, which runs it only while lookup still
 * names that thread. Cancelling the progress dialog or finishing a lookup clears lookup, so stale
 * results are dropped. The detail fields are filled before showDialog, and onPrepareDialog copies
 * them into the details view on each show.
 */
package com.pritafen.pianomusic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Audio player screen: lists its tracks, which its playlist manager builds from the resource
 * arrays, and shows a tapped track's details: the station's status for a stream, the tags for a
 * file. Dialog 3 shows while the lookup runs, dialog 2 holds the details.
 */
public class Audioplayer_1577418881_20f8ca3f01_3a2e998446 extends AndromoActivity
        implements PlaylistListeners.ItemClickListener, PlaylistAdapter.AdapterCallbacks, PlaylistAdapter.AdapterListener {

    /**
     * Prefix of the manager's action and broadcast names; the receiver filter and the EXPAND
     * intent must both use it for the two sides to meet.
     */
    private static final String MANAGER = "com.pritafen.pianomusic.Audioplayer_1577418881_20f8ca3f01_3a2e998446.PlaylistManager.";
    /**
     * Prefix of the extra keys the EXPAND intent carries.
     */
    private static final String EXTRA = "com.pritafen.pianomusic.PlaylistManager.extra.";
    /**
     * Managed dialog ids; onCreateDialog and onPrepareDialog branch on them.
     */
    static final int DIALOG_TRACK_DETAILS = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Filled by the lookup callbacks before dialog 2 shows. */
    String errorMessage;
    /**
     * onPrepareDialog reads these; a null or empty value hides that row, except the title, which
     * falls back to a placeholder.
     */
    String itemTitle;
    String artist;
    String album;
    String genre;
    String comment;
    String description;
    /**
     * Set just before the details dialog shows, and cleared by its OK button only.
     */
    boolean detailsShown;
    /**
     * Empty hides the station row; within this class only a stream lookup fills it.
     */
    private String stationStatus = "";
    /**
     * Vertical offset applied to the details scroll view on each show; resetDetailsScroll sets it
     * to 0.
     */
    private int detailsScrollY;

    /**
     * postResult compares against this, so nulling or replacing it disowns every older thread's
     * results.
     */
    private volatile Thread lookup;
    /**
     * Created with the activity on the main thread, so everything posted to it runs there.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    /**
     * Null until the details dialog is first created, which onPrepareDialog checks.
     */
    private View detailsView;

    /**
     * Registered in onCreate and removed in onDestroy; each expansion broadcast replaces the
     * adapter's playlist with the manager's current one.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(
                    Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.getCurrentPlaylist());
        }
    };

    /**
     * onCreate uses recyclerView right after super.onCreate, so this must have run by then.
     */
    @Override
    protected void setContentView() {
        recyclerView = new RecyclerView(this);
        // An id lets the framework save and restore the list's view state, such as its scroll
        // position.
        recyclerView.setId(R.id.recycler);
        setContentView(recyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1577418881_20f8ca3f01_3a2e998446_activity_title);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity fills all three listener roles the adapter takes.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, null));

        // Registered before startService below, so a receiver exists before the manager is even
        // asked to expand.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // Every category on a broadcast must appear in the filter, so this lets broadcasts
        // carrying the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The manager expands the playlist it holds from the four track arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1577418881_20f8ca3f01_3a2e998446/playlist";
        Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.setCurrentPlaylist(expander.build());
        // The explicit class routes the request to the manager service, which receives resource
        // ids, not the arrays' contents.
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_types);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; a receiver left registered would keep the
        // destroyed activity reachable through its recyclerView reference.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(int index) {
        // A null item is ignored and no dialog opens.
        AudioItem item = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(index);
        if (item != null) {
            showTrackDetails(item);
        }
    }

    /**
     * Without a network there is nothing to look up, and the details show at once. A stream's
     * status goes through AudioLoadCallback, a file's tags through TrackInfoCallback; a failed
     * lookup ends in TrackInfoErrorTask's toast.
     */
    private void showTrackDetails(final AudioItem item) {
        // Cleared so a message left by an earlier lookup cannot send the stream branch below into
        // the error path.
        errorMessage = null;
        // The progress dialog opens on every path, also when there is no network.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        if (!NetworkState.isAvailable()) {
            // Posted rather than run inline, so the details open after this call returns, on the
            // main thread.
            handler.post(new ShowTrackDetailsTask(this, item));
            return;
        }
        // Inside the Runnable, this would mean the Runnable, so the activity is captured here.
        final Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner = this;
        // Storing the new thread makes it the only one whose results postResult lets through; an
        // earlier lookup still running is thereby disowned.
        lookup = new Thread(new Runnable() {
            @Override
            public void run() {
                if (item.type.isStream()) {
                    // The error task is posted only when load returns false and errorMessage was
                    // set meanwhile; false with errorMessage still null posts nothing here.
                    if (!new StreamInfoTask(new AudioLoadCallback(owner, item)).load(item.uri) && errorMessage != null) {
                        postResult(new TrackInfoErrorTask(owner));
                    }
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // The overload with a header map is the one that accepts network URIs; the map
                    // is empty, so no extra headers are sent.
                    retriever.setDataSource(item.uri, new HashMap<String, String>());
                    // Tags are read on the worker; only the callback runs on the main thread.
                    final TrackInfo info = MetadataTask.readTags(retriever);
                    final TrackInfoListener callback = new TrackInfoCallback(owner, item);
                    postResult(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    errorMessage = e.toString();
                    postResult(new TrackInfoErrorTask(owner));
                } finally {
                    // Runs on success and failure alike, so the retriever is always released.
                    MetadataTask.release(retriever);
                }
            }
        });
        lookup.start();
    }

    /** Runs a lookup's result on the main thread, unless the lookup was cancelled meanwhile. */
    private void postResult(final Runnable result) {
        // Captured on the calling thread, since inside the posted Runnable currentThread would be
        // the main thread. Example: tap A, cancel, tap B; A's result arrives with running = A
        // while lookup = B, and is dropped.
        final Thread running = Thread.currentThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (lookup == running) {
                    result.run();
                }
            }
        });
    }

    /** A stream's status arrived: the details show it with the item's description. */
    static void showStationDetails(final Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner, final AudioItem item, final AudioInfo info) {
        // Must be called on the lookup's own thread: postResult compares lookup with the caller,
        // so a call from the main thread would be dropped.
        owner.postResult(new Runnable() {
            @Override
            public void run() {
                // removeDialog, not dismissDialog, so onCreateDialog builds the progress dialog
                // afresh next time.
                owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // From here on, anything else this thread posts through postResult is dropped.
                endLookup(owner);
                owner.itemTitle = item.title;
                // Streams carry no tags: the empty strings hide these three rows.
                owner.artist = "";
                owner.album = "";
                owner.genre = "";
                // The station's description fills the comment row, while the item's own
                // description keeps its separate row.
                owner.comment = info.getDescription();
                owner.description = item.description;
                owner.stationStatus = info.describeStatus(owner);
                resetDetailsScroll(owner);
                // Both are set before showDialog, which runs onPrepareDialog on the fields above.
                owner.detailsShown = true;
                owner.showDialog(DIALOG_TRACK_DETAILS);
            }
        });
    }

    /** The lookup has ended. */
    static void endLookup(Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner) {
        owner.lookup = null;
    }

    /** New details start scrolled to the top. */
    static void resetDetailsScroll(Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner) {
        owner.detailsScrollY = 0;
    }

    /** Details without a station status. */
    static void clearStationStatus(Audioplayer_1577418881_20f8ca3f01_3a2e998446 owner) {
        // An empty status hides the station row in showRow.
        owner.stationStatus = "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // The back key cancels the dialog. Interrupting need not end a blocking network read,
            // so clearing lookup is what discards the result, through postResult.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Thread running = lookup;
                    if (running != null) {
                        running.interrupt();
                    }
                    lookup = null;
                }
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_DETAILS) {
            // Kept in detailsView and filled by onPrepareDialog on every show, since
            // onCreateDialog runs only the first time.
            detailsView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the OK button clears the flag; a back-key cancel leaves detailsShown
                    // true.
                    detailsShown = false;
                }
            };
            return new AlertDialog.Builder(this).setCancelable(true).setView(detailsView)
                    .setPositiveButton(android.R.string.ok, close).create();
        }
        // Other ids go to the base class.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_DETAILS && detailsView != null) {
            ((TextView) detailsView.findViewById(R.id.title_text)).setText(
                    itemTitle != null && itemTitle.length() > 0 ? itemTitle : getString(R.string.track_has_no_title));
            showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
            showRow(R.id.album_heading, R.id.album_line, R.id.album_text, album);
            showRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, genre);
            showRow(R.id.comment_heading, R.id.comment_line, R.id.comment_text, comment);
            showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, stationStatus);
            showRow(R.id.description_heading, R.id.description_line, R.id.description_text, description);
            ((ScrollView) detailsView.findViewById(R.id.scrollview)).scrollTo(0, detailsScrollY);
        }
    }

    /** A row shows only with a value. */
    private void showRow(int headingId, int lineId, int textId, String value) {
        // Null and "" both hide heading, line and text together; a stream's artist "" gives GONE
        // for all three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        detailsView.findViewById(headingId).setVisibility(visibility);
        detailsView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) detailsView.findViewById(textId);
        // Text is replaced even when hidden, so the view never keeps an earlier track's text.
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577418881_20f8ca3f01_3a2e998446_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio Player";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
    }
}
