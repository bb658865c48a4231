/*
 * Drives the podcast screen through Robolectric as a user would, with the Host helper supplying
 * the feed server and services and doing the waiting. open launches the screen by its launch
 * intent and waits for the feed's two episodes. list, text, contextMenu, titles and choose read
 * rows and work a row's context menu the way a long press and a tap do. Tests click buttons and
 * menu items, hand started intents to AudioService or AudioCacheService through
 * host.runStartedServices, and wait on broadcasts caught by Host.Recorder, on toasts or on service
 * state. Tests that stop the feed server restore it in finally blocks, so later tests again see
 * two episodes.
 */
package com.pritafen.pianomusic;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast screen, as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * The second row's episode address. It is both the cache key for downloads and the data source
     * the metadata shadow answers for.
     */
    static final String EPISODE_1 = "http://localhost:8631/episode1.wav";
    /**
     * Prefix of the playlist manager's broadcast actions; Recorder.actions() is compared against
     * the bare suffixes that follow it.
     */
    private static final String MANAGER = "com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Podcast_1577418881_9497735d7d_eedfe0adaf screen;

    /** Launches the screen and waits for its two episodes. */
    static Podcast_1577418881_9497735d7d_eedfe0adaf open(Host host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, and the launch intent makes
        // it start as it does from the launcher.
        final Podcast_1577418881_9497735d7d_eedfe0adaf screen = Robolectric.buildActivity(Podcast_1577418881_9497735d7d_eedfe0adaf.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The feed loads asynchronously, so the screen is returned only once the list holds
        // exactly two rows.
        host.until(() -> list(screen).getChildCount() == 2);
        return screen;
    }

    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.recycler);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The context menu of a row, built as a long press builds it. */
    static Menu contextMenu(Activity screen, int index) {
        // ContextMenuBuilder is Android's internal menu class. createContextMenu on the row fills
        // it through the same listeners a long press calls.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(index).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static void choose(Activity screen, Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Calls onContextItemSelected directly, as the framework does when a context menu
                // item is tapped. A title not in the menu fails with the titles that were there.
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private MenuItem refreshItem() {
        // The refresh item's action view is expanded while a refresh runs, so isActionViewExpanded
        // stands for the spinner.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void opensWithTheFeedsEpisodesAndLaterFromTheSavedFile() throws Exception {
        screen = open(host);
        assertEquals("Episode 2: Evening Nocturne", ((TextView) list(screen).getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("2:30", ((TextView) list(screen).getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertFalse(refreshItem().isActionViewExpanded());
        // The expanded playlist is saved as JSON in the app's files. Once it exists, a second open
        // must broadcast only PLAYLIST_LOADED and never PLAYLIST_EXPANDED, which shows the file is
        // read instead of the feed.
        host.until(() -> app.getFileStreamPath("Podcast_1577418881_9497735d7d_eedfe0adaf_playlist.json").exists());

        Host.Recorder manager = Host.Recorder.listen(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
        screen = open(host);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), manager.actions());
    }

    @Test
    public void refreshExpandsTheFeedAgainAndAFailureStopsTheSpinner() throws Exception {
        screen = open(host);
        Host.Recorder manager = Host.Recorder.listen(MANAGER + "PLAYLIST_EXPANDED", MANAGER + "ERROR");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner stays on until PLAYLIST_EXPANDED arrives. The row count is still 2
        // afterwards, so a refresh replaces the rows rather than appending to them.
        assertTrue(refreshItem().isActionViewExpanded());
        host.until(() -> manager.last(MANAGER + "PLAYLIST_EXPANDED") != null);
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(2, list(screen).getChildCount());

        // With the feed server stopped the next refresh fails, and the ERROR broadcast must also
        // collapse the spinner.
        Host.feedHost.stop(0);
        try {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.until(() -> manager.last(MANAGER + "ERROR") != null);
            assertFalse(refreshItem().isActionViewExpanded());
        } finally {
            // Clearing feedHost and making a new Host brings the feed back for the tests that
            // follow, even when an assertion above has failed.
            Host.feedHost = null;
            new Host();
        }
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        screen = open(host);
        list(screen).getChildAt(1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1577418881_9497735d7d_eedfe0adaf_Episode.class.getName(), started.getComponent().getClassName());
        // Tapping a row opens the episode screen with that row's index in TRACK_INDEX.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void previousAndNextMoveTheCursorWhenTheServiceIsElsewhere() throws Exception {
        screen = open(host);
        AudioService audio = host.service(AudioService.class);
        // The service holds a different playlist, so prev and next act on the podcast's own loaded
        // playlist: its cursor moves from 0 to 1 and back, and no service is started.
        audio.setPlaylist(PlaylistManagersTest.samplePlaylist());
        Playlist playlist = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, playlist.getCurrentIndex());
        assertNull(shadowOf(app).peekNextStartedService());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void withoutAPlaylistAToastSaysSo() throws Exception {
        Host.feedHost.stop(0);
        try {
            // Built without the launch intent and with the feed stopped, the screen has no
            // playlist. settle lets the failed load finish before next is clicked.
            screen = Robolectric.buildActivity(Podcast_1577418881_9497735d7d_eedfe0adaf.class).setup().get();
            host.settle();
            screen.findViewById(R.id.next).performClick();
            assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        } finally {
            Host.feedHost = null;
            new Host();
        }
    }

    @Test
    public void theContextMenuFitsTheTracksState() throws Exception {
        screen = open(host);
        AudioService audio = host.service(AudioService.class);
        // An idle track's menu offers these five items.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Track info", "Share"), titles(contextMenu(screen, 1)));
        choose(screen, contextMenu(screen, 1), "Stream");
        // Choosing Stream only sends a start intent; runStartedServices delivers it to
        // AudioService.
        host.runStartedServices();
        host.until(audio::isPlaying);
        assertEquals(1, audio.playingIndex);
        // Seeking to 3000 ms gives Rewind a position to reset. A playing track's menu adds Pause,
        // Stop and Rewind between Stream and Track info.
        audio.seekTo(3000);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Track info", "Share"), titles(contextMenu(screen, 1)));
        choose(screen, contextMenu(screen, 1), "Pause");
        host.runStartedServices();
        assertTrue(audio.isPaused());
        choose(screen, contextMenu(screen, 1), "Rewind");
        // Rewind is not pushed through runStartedServices, so the test waits for the position to
        // reach 0.
        host.until(() -> audio.getPosition() == 0);
        choose(screen, contextMenu(screen, 1), "Stop");
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        choose(screen, contextMenu(screen, 0), "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a row sends text made of "Listening to", the title, its date in brackets and the
        // episode address.
        assertEquals("Listening to Episode 2: Evening Nocturne (Dec 8, 2026) http://localhost:8631/episode2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadedAndDownloadingEpisodesOfferTheirActions() throws Exception {
        screen = open(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(screen, contextMenu(screen, 1), "Download");
        // Once the file is cached and the screen has settled, the downloaded track's menu becomes
        // Play, Delete download, Track info and Share.
        host.until(() -> cache.hasFile(EPISODE_1));
        host.settle();
        assertEquals(Arrays.asList("Play", "Delete download", "Track info", "Share"), titles(contextMenu(screen, 1)));
        choose(screen, contextMenu(screen, 1), "Delete download");
        host.until(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.hasFile(EPISODE_1));

        // The downloader's looper is held, so the started download can't finish. Setting
        // DOWNLOADING by hand makes the row show "Downloading" and the menu offer Cancel download.
        ShadowLooper downloader = host.holdDownloader();
        cache.download(EPISODE_1, false);
        cache.setStatus(EPISODE_1, CacheItem.CacheStatus.DOWNLOADING);
        host.until(() -> "Downloading".equals(((TextView) list(screen).getChildAt(1).findViewById(android.R.id.text2)).getText().toString()));
        choose(screen, contextMenu(screen, 1), "Cancel download");
        host.runStartedServices();
        // After the cancel, releasing the looper lets the download run into it and end as
        // CANCELLED.
        downloader.unPause();
        host.until(() -> cache.getStatus(EPISODE_1) == CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void trackInfoShowsTheFilesTags() throws Exception {
        screen = open(host);
        DataSource source = DataSource.toDataSource(EPISODE_1, new HashMap<String, String>());
        // Tags are registered for the first episode's data source, so the retriever shadow returns
        // artist and album for it.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Keys");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Preludes");
        choose(screen, contextMenu(screen, 1), "Track info");
        // A progress dialog saying getting_track_info shows while the lookup runs;
        // showingTrackInfo turns true once the details are up.
        assertEquals(app.getString(R.string.getting_track_info), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        host.until(() -> screen.showingTrackInfo);
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The title line ends with "artist - album" built from the tags, and the station block
        // begins with "Station online".
        assertTrue(((TextView) details.findViewById(R.id.title_text)).getText().toString().endsWith("Ann Keys - Preludes"));
        assertTrue(((TextView) details.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Station online"));
        assertEquals("A bright prelude to start the week.", ((TextView) details.findViewById(R.id.description_text)).getText().toString());

        // A lookup that fails shows the details without that block.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8631/episode2.wav", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // Reset so that the wait below sees the second details dialog rather than the first.
        screen.showingTrackInfo = false;
        choose(screen, contextMenu(screen, 0), "Track info");
        host.until(() -> screen.showingTrackInfo);
        // details is the view from the first dialog, so these checks pass only if the managed
        // dialog is reused and prepared again. A failed lookup leaves the plain title and hides
        // the station block.
        assertEquals("Episode 2: Evening Nocturne", ((TextView) details.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theOptionsMenuActs() throws Exception {
        screen = open(host);
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(PlaylistManagersTest.samplePlaylist());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // While the service plays another playlist, this one has no current track, so
        // goto_current_track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The chosen mode is stored under REPEAT_MODE as the enum constant's name.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.pritafen.pianomusic.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
        // The repeat button steps on from the mode in force: all tracks, off, the current track.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();
        host.until(audio::isPlaying);
        // Pressing play hands this screen's playlist to the service, carrying the ONE_TRACK mode
        // set by the repeat button.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The options-menu share uses the playing track and leaves out the date that the row share
        // adds.
        assertEquals("Listening to Episode 2: Evening Nocturne http://localhost:8631/episode2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Now that its playlist is playing, goto_current_track opens the episode screen at index
        // 0.
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The playlist loaded again keeps the chosen mode.
        screen = open(host);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist().repeatMode);
    }

    @Test
    public void aFailedDownloadShowsItsReason() throws Exception {
        screen = open(host);
        host.service(AudioCacheService.class).download("http://localhost:8631/missing.wav", false);
        // A 404 from the server reaches the user as a toast carrying that status.
        host.until(() -> "The server answered 404".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRingtoneServiceSetsASound() throws Exception {
        Host.Recorder ringtone = Host.Recorder.listen("com.pritafen.pianomusic.SetRingtoneService.RINGTONE_SET",
                "com.pritafen.pianomusic.SetRingtoneService.ERROR");
        AudioItem item = new AudioItem(EPISODE_1, "Prelude", "", AudioItem.Type.FILE);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra("com.pritafen.pianomusic.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.pritafen.pianomusic.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.until(() -> !ringtone.intents.isEmpty());
        assertEquals(Arrays.asList("RINGTONE_SET"), ringtone.actions());
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND).startsWith("content://media/"));

        // The second request names an address the server lacks and gives no ringtone type; its
        // answer, the second recorded action, is ERROR.
        item.uri = "http://localhost:8631/missing.wav";
        app.startService(new Intent(app, SetRingtoneService.class).putExtra("com.pritafen.pianomusic.SetRingtoneService.AUDIO_ITEM", item));
        host.until(() -> ringtone.intents.size() == 2);
        assertEquals("ERROR", ringtone.actions().get(1));
    }
}
