/*
 * Drives AudioService the way the podcast screen does. Each test opens the screen through
 * PodcastScreenTest, clicks its buttons or sends play intents, then lets Host deliver the recorded
 * service starts and step the main looper until the player reaches the expected state. A Recorder
 * registered in setUp captures the service's local broadcasts in arrival order, so tests can check
 * both their sequence and their extras. All tests share the Host's fake media, where every source
 * lasts 5000 ms, and the two-track podcast playlist whose first track is EPISODE_2.
 */
package com.pritafen.pianomusic;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Playback, started from the podcast screen's buttons and intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's broadcast actions; Recorder.actions() strips it back off, leaving
     * names such as STATE_CHANGED.
     */
    private static final String AUDIO = "com.pritafen.pianomusic.broadcast.";
    /**
     * Prefix of the extras those broadcasts carry, as in EXTRA + "STATE".
     */
    private static final String EXTRA = "com.pritafen.pianomusic.extra.";
    static final String EPISODE_2 = "http://localhost:8631/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService audio;
    private Podcast_1577418881_9497735d7d_eedfe0adaf screen;
    private Host.Recorder broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        audio = host.service(AudioService.class);
        // Registered after new Host() because the Host constructor clears LocalBroadcastManager's
        // singleton; a receiver registered earlier would sit on the discarded instance and hear
        // nothing.
        broadcasts = Host.Recorder.listen(AUDIO + "STATE_CHANGED", AUDIO + "TRACK_CHANGED", AUDIO + "POSITION_CHANGED", AUDIO + "ERROR");
    }

    private void openScreen() throws Exception {
        screen = PodcastScreenTest.open(host);
    }

    /**
     * performClick only makes the screen ask for a service start, which Robolectric records;
     * runStartedServices then hands it to the service.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void awaitState(final AudioService.PlaybackState state) throws Exception {
        host.until(() -> audio.getState() == state);
    }

    @Test
    public void playsTheTrackTheScreenHandsOver() throws Exception {
        openScreen();
        click(R.id.play);
        host.until(() -> broadcasts.last(AUDIO + "POSITION_CHANGED") != null);
        // Only the first four are compared, since position updates keep arriving while the track
        // plays: preparing, the track switch, playing, then the first position.
        assertEquals(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "STATE_CHANGED", "POSITION_CHANGED"), broadcasts.actions().subList(0, 4));
        Intent preparing = broadcasts.intents.get(0);
        assertEquals("Preparing", preparing.getStringExtra(EXTRA + "STATE"));
        assertEquals(EPISODE_2, ((AudioItem) preparing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(2, preparing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals("Playing", broadcasts.intents.get(2).getStringExtra(EXTRA + "STATE"));
        assertEquals(0, broadcasts.last(AUDIO + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(EPISODE_2, broadcasts.last(AUDIO + "POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        assertTrue(audio.isStreaming());
        assertFalse(audio.isDownloadedPlaying());
        // 5000 is the duration that Host's media info provider gives every data source.
        assertEquals(5000, audio.getDuration());
        assertEquals("Episode 2: Evening Nocturne", audio.getNowPlayingText());
    }

    @Test
    public void playsTheDownloadedFileFromWhereItWasLeft() throws Exception {
        openScreen();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(EPISODE_2, false);
        host.until(() -> cache.hasFile(EPISODE_2));
        // The saved position of 1500 ms is in the cache before Play, so playback of the downloaded
        // file resumes there rather than at 0.
        cache.setProgress(EPISODE_2, 1500);
        host.settle();
        PodcastScreenTest.choose(screen, PodcastScreenTest.contextMenu(screen, 0), "Play");
        host.runStartedServices();
        awaitState(AudioService.PlaybackState.Playing);
        assertTrue(audio.isDownloadedPlaying());
        assertFalse(audio.isStreaming());
        // The check uses >= because playback moves on from 1500 before it runs.
        assertTrue(audio.getPosition() >= 1500);
    }

    @Test
    public void pausesStopsAndMoves() throws Exception {
        openScreen();
        click(R.id.play);
        awaitState(AudioService.PlaybackState.Playing);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        audio.seekTo(2000);
        // The position is polled with until, which keeps the looper running, rather than read
        // straight after the seek.
        host.until(() -> audio.getPosition() == 2000);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(audio.getPosition() >= 2000);
        click(R.id.next);
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals(1, audio.playingIndex);
        // The playlist has two tracks, so next on the last one (index 1) leaves the index at 1.
        click(R.id.next);
        assertEquals(1, audio.playingIndex);
        click(R.id.prev);
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals(0, audio.playingIndex);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        // After stop the service reports -1 for the position, not 0.
        assertEquals(-1, audio.getPosition());
        assertFalse(audio.hasNowPlaying());
    }

    @Test
    public void theRepeatModeDecidesAtATracksEnd() throws Exception {
        openScreen();
        click(R.id.play);
        awaitState(AudioService.PlaybackState.Playing);
        // OFF: on to the next track, and a stop after the last.
        audio.seekTo(4990);
        host.until(() -> audio.playingIndex == 1 && audio.isPlaying());
        audio.seekTo(4990);
        awaitState(AudioService.PlaybackState.Stopped);
        assertEquals(1, audio.playingIndex);
        // ALL_TRACKS wraps around; ONE_TRACK plays the track again.
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        click(R.id.play);
        awaitState(AudioService.PlaybackState.Playing);
        audio.seekTo(4990);
        host.until(() -> audio.playingIndex == 0 && audio.isPlaying());
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        audio.seekTo(4990);
        // A position under 1000 ms after seeking to 4990 shows that the same track started over
        // instead of moving on.
        host.until(() -> audio.getPosition() < 1000);
        assertEquals(0, audio.playingIndex);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() throws Exception {
        // Builds a playlist under that name, saves it where the podcast screen's manager loads
        // from, then sends a play for index 1 of it. The service does not hold this playlist yet,
        // so the play takes effect only once the load delivers it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Podcast_1577418881_9497735d7d_eedfe0adaf/podcast_playlist_2";
        Playlist playlist = expander.setTracks(new String[]{"http://localhost:8631/episode1.wav", EPISODE_2},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast_1577418881_9497735d7d_eedfe0adaf_playlist.json");
        Podcast_1577418881_9497735d7d_eedfe0adaf.buildPlayPendingIntent(app, playlist, 1, "Two", RequestCodeGenerator.next()).send();
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals(1, audio.playingIndex);
        assertTrue(playlist.matches(audio.getPlaylist()));
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
    }

    @Test
    public void aPlayWaitsForItsPlaylistsExpand() throws Exception {
        // A new service without a playlist, and no saved playlist file: the screen expands the feed.
        openScreen();
        // The screen writes this file once its expand finishes. Waiting for the file first keeps
        // the delete from racing that write, and replacing the service drops the playlist it
        // already held.
        File saved = app.getFileStreamPath("Podcast_1577418881_9497735d7d_eedfe0adaf_playlist.json");
        host.until(saved::exists);
        saved.delete();
        host.destroy(AudioService.class);
        audio = host.service(AudioService.class);
        Podcast_1577418881_9497735d7d_eedfe0adaf.buildPlayPendingIntent(app, Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist(), 1, "Episode 1", RequestCodeGenerator.next()).send();
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals(PodcastScreenTest.EPISODE_1, audio.getCurrentItem().uri);
    }

    @Test
    public void aPauseWhilePreparingHolds() throws Exception {
        // The stream takes a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        openScreen();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Preparing, audio.getState());
        click(R.id.pause);
        host.settle();
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aMediaErrorIsBroadcast() throws Exception {
        openScreen();
        // Makes setting this data source throw, so preparing the first track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2), new IOException("unreadable"));
        click(R.id.play);
        host.until(() -> broadcasts.last(AUDIO + "ERROR") != null);
        assertTrue(broadcasts.last(AUDIO + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to play Episode 2"));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        // The screen shows it in its status line.
        host.until(() -> "Unable to play".equals(PodcastScreenTest.text(screen, R.id.track_title).substring(0, 14)));
    }
}
