/*
 * Tests the single-episode screen by opening it the way a user does: the podcast screen is opened
 * through PodcastScreenTest, a row is clicked, and the activity intent that click starts is used
 * to build the episode screen. The real AudioService and AudioCacheService come from Host. Button
 * clicks, menu picks and seek bar drags therefore go through the screen to the services, and the
 * tests check both the services' state and the texts and visibility the screen shows in return.
 * Broadcasts from the downloader are faked with LocalBroadcastManager to check the status line.
 */
package com.pritafen.pianomusic;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.pritafen.pianomusic.PodcastScreenTest.text;
import static com.pritafen.pianomusic.PodcastScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screen, opened from the podcast screen as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Index 1 of the podcast playlist, the episode most tests open.
     */
    private static final String EPISODE_1 = PodcastScreenTest.EPISODE_1;

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Podcast_1577418881_9497735d7d_eedfe0adaf_Episode screen;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    /** Taps the episode on the podcast screen. */
    private void open(int index) throws Exception {
        // Each call opens a fresh podcast screen, so calling open again rebuilds both screens and
        // shows only the state the services kept.
        Podcast_1577418881_9497735d7d_eedfe0adaf list = PodcastScreenTest.open(host);
        PodcastScreenTest.list(list).getChildAt(index).performClick();
        // getNextStartedActivity takes the intent the row click recorded, so the episode screen
        // receives the same extras it gets in the app.
        screen = Robolectric.buildActivity(Podcast_1577418881_9497735d7d_eedfe0adaf_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // settle lets the screen's loads and service calls finish before the test reads its views.
        host.settle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private Menu controlsMenu() {
        // The menu is built anew on each call, so its entries match the playback and download
        // state at that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    @Test
    public void showsTheChosenEpisodeWithItsSavedPosition() throws Exception {
        open(1);
        assertEquals("Episode 1: Morning Prelude", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertEquals("Dec 1", text(screen, R.id.date_text));
        assertEquals("A bright prelude to start the week.", text(screen, R.id.description_text));
        // The 2:30 label and a seek bar max of 150000 are the same length: 150000 ms = 150 s = 2
        // min 30 s.
        assertEquals("2:30", text(screen, R.id.time_total));
        assertEquals(150000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(screen, R.id.time_current));

        // Dragging the seek bar saves the position, which the screen shows when opened again.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true is what a drag sends; 65000 ms is shown as 1:05 when the screen opens
        // again.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        assertEquals(65000, cache.getProgress(EPISODE_1));
        // The status is set on the cache directly, so the reopened screen's status line reads it
        // from there.
        cache.setStatus(EPISODE_1, CacheItem.CacheStatus.PAUSED);
        open(1);
        assertEquals("1:05", text(screen, R.id.time_current));
        assertEquals("Paused", text(screen, R.id.status_text));
    }

    @Test
    public void playsAndPausesTheStream() throws Exception {
        open(1);
        screen.findViewById(R.id.play).performClick();
        // The status changes at the click, before runStartedServices delivers the start to the
        // service.
        assertEquals("Streaming", text(screen, R.id.status_text));
        host.runStartedServices();
        host.until(audio::isPlaying);
        assertEquals(1, audio.playingIndex);
        host.until(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Play and pause take turns: one is GONE while the other is VISIBLE.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(screen, R.id.status_text));
        audio.seekTo(2000);
        // 2000 ms appears as 0:02; the label is polled because the screen updates after the seek,
        // not within the call.
        host.until(() -> "0:02".equals(text(screen, R.id.time_current)));

        click(R.id.pause);
        host.until(() -> "Paused".equals(text(screen, R.id.status_text)));
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Pausing stores the position in the cache, which is at least the 2000 ms sought to.
        assertTrue(cache.getProgress(EPISODE_1) >= 2000);

        // Dragging while the episode plays moves the player.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Because this episode is the player's track, the drag moves the player itself and not
        // only the saved position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.until(() -> audio.getPosition() == 4000);
    }

    @Test
    public void playsAStreamAtOnce() throws Exception {
        // No podcast screen is involved: the loaded playlist is set straight on the manager, and
        // index 1 of samplePlaylist is its stream item.
        Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.setLoadedPlaylist(PlaylistManagersTest.samplePlaylist());
        screen = Robolectric.buildActivity(Podcast_1577418881_9497735d7d_eedfe0adaf_Episode.class,
                new Intent(app, Podcast_1577418881_9497735d7d_eedfe0adaf_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        host.settle();
        click(R.id.play);
        host.until(audio::isPlaying);
        assertEquals("http://localhost:8631/stream", audio.getCurrentItem().uri);
    }

    @Test
    public void theDownloadModeDownloadsFirst() throws Exception {
        // The player is on another episode while this one downloads.
        open(0);
        click(R.id.play);
        host.until(audio::isPlaying);
        audio.seekTo(3000);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // Switching to DOWNLOAD mode before the second screen opens makes that screen's play
        // button download instead of stream.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_mode", "DOWNLOAD").commit();
        open(1);
        click(R.id.play);
        // In DOWNLOAD mode the first click only downloads; the status line reports Downloaded and
        // the new file starts with progress 0.
        host.until(() -> "Downloaded".equals(text(screen, R.id.status_text)));
        assertTrue(cache.hasFile(EPISODE_1));
        assertEquals(0, cache.getProgress(EPISODE_1));
        // A second click plays the downloaded file, which moves the player from index 0 to 1.
        click(R.id.play);
        host.until(() -> audio.playingIndex == 1 && audio.isPlaying());
        assertTrue(audio.isDownloadedPlaying());
    }

    /** Picks an options entry that the menu shows, as a user would. */
    private void pick(int id) {
        // The visibility check means the test covers what the menu shows, not only what the item
        // does.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(id).isVisible());
        shadowOf(screen).clickMenuItem(id);
    }

    @Test
    public void theOptionsMenuActs() throws Exception {
        open(1);
        pick(R.id.download);
        host.until(() -> cache.hasFile(EPISODE_1));
        // settle lets the screen catch up with the finished download before delete is picked,
        // since delete must be visible by then.
        host.settle();
        pick(R.id.delete);
        host.until(() -> !cache.hasFile(EPISODE_1));
        click(R.id.play);
        host.until(audio::isPlaying);
        audio.seekTo(3000);
        host.until(() -> audio.getPosition() >= 3000);
        // Rewind takes the player back near 0 and resets the saved progress to 0.
        pick(R.id.rewind);
        host.until(() -> audio.getPosition() < 1000);
        assertEquals(0, cache.getProgress(EPISODE_1));
        pick(R.id.stop);
        // The stop entry asks for a service start, which reaches the service only through
        // runStartedServices.
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        pick(R.id.share);
        // The shared text joins the title, the publication date and the episode's uri.
        assertEquals("Listening to Episode 1: Morning Prelude (Dec 1, 2026) http://localhost:8631/episode1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Another episode's screen leads to the player's track.
        open(0);
        pick(R.id.goto_current_track);
        assertEquals("Episode 1: Morning Prelude", text(screen, R.id.title_text));
    }

    @Test
    public void theControlsMenuFitsTheState() throws Exception {
        open(1);
        // When idle and not downloaded, the menu offers only the ways to get the episode.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), titles(controlsMenu()));
        PodcastScreenTest.choose(screen, controlsMenu(), "Stream");
        host.runStartedServices();
        host.until(audio::isPlaying);
        audio.seekTo(3000);
        host.until(() -> ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
        // While this episode plays, pause, stop and rewind are added to the same three entries.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind"), titles(controlsMenu()));
        PodcastScreenTest.choose(screen, controlsMenu(), "Pause");
        host.runStartedServices();
        assertTrue(audio.isPaused());
        PodcastScreenTest.choose(screen, controlsMenu(), "Stop");
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        cache.download(EPISODE_1, false);
        host.until(() -> cache.hasFile(EPISODE_1));
        // Once the episode is downloaded and stopped, the menu offers only playing the file or
        // deleting it.
        assertEquals(Arrays.asList("Play", "Delete download"), titles(controlsMenu()));
        PodcastScreenTest.choose(screen, controlsMenu(), "Delete download");
        host.until(() -> !cache.hasFile(EPISODE_1));
    }

    @Test
    public void showsADownloadsProgressCancelAndErrors() throws Exception {
        open(1);
        // A progress broadcast as the downloader would send it, carrying the default category;
        // FROM_URI ties it to the episode shown.
        Intent progress = new Intent("com.pritafen.pianomusic.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritafen.pianomusic.extra.FROM_URI", EPISODE_1)
                .putExtra("com.pritafen.pianomusic.extra.PROGRESS_BYTES", 1024L * 1024)
                .putExtra("com.pritafen.pianomusic.extra.TOTAL_BYTES", 4L * 1024 * 1024);
        LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
        host.settle();
        // 1 MiB and 4 MiB show as 1.0 MB and 4.2 MB: 1048576 and 4194304 bytes divided by one
        // million, to one decimal.
        assertEquals("Downloading 1.0 MB of 4.2 MB", text(screen, R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());

        // A copy of the progress intent keeps FROM_URI, so only the action changes, to CANCELLED.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(progress).setAction("com.pritafen.pianomusic.FileDownloader.broadcast.CANCELLED"));
        host.settle();
        assertEquals("Download cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());

        Intent error = new Intent(progress).setAction("com.pritafen.pianomusic.FileDownloader.broadcast.ERROR")
                .putExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE", "The server answered 404");
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        host.settle();
        // The text from ERROR_MESSAGE follows an "Error: " prefix in the status line.
        assertEquals("Error: The server answered 404", text(screen, R.id.status_text));
    }
}
