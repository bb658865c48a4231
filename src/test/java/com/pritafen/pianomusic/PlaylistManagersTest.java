/*
 * Runs the same checks against three playlist manager services whose static APIs differ only in
 * their names, using the Manager adapter and the MANAGERS table. Each request is an explicit
 * intent built from a manager's prefix and an action. run() registers a Recorder for the five
 * answer broadcasts, starts the service and lets Host run it until the first answer arrives.
 * Playlists pass through each manager's static loaded playlist, files in app storage and the
 * persisted status, and the feed host that Host starts serves the feed EXPAND fetches.
 */
package com.pritafen.pianomusic;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The three playlist managers, each driven by its own intents: load, expand, save, cancel and the
 * persisted status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras use one prefix for all three managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.pritafen.pianomusic.PlaylistManager.extra.";

    /** What differs between the three managers. */
    abstract static class Manager {
        /**
         * The service class, used as the explicit component of every request.
         */
        final Class<? extends Service> type;
        /**
         * Requests are prefix + "action." + name, and answers are prefix + "broadcast." + name.
         */
        final String prefix;

        Manager(Class<? extends Service> type, String prefix) {
            this.type = type;
            this.prefix = prefix;
        }

        abstract void set(Playlist playlist);

        abstract Playlist get();

        abstract PlaylistStatus status(Application app);
    }

    /**
     * Each entry ties the adapter to one manager's differently named static methods; their order
     * is the order in which the loops test them.
     */
    static final Manager[] MANAGERS = {
            new Manager(Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.class,
                    Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getActionPrefix()) {
                void set(Playlist playlist) {
                    Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.setLoadedPlaylist(playlist);
                }

                Playlist get() {
                    return Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
                }

                PlaylistStatus status(Application app) {
                    return Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.readStatus(app);
                }
            },
            new Manager(Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.class,
                    Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.getPackagePrefix()) {
                void set(Playlist playlist) {
                    Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.setCurrentPlaylist(playlist);
                }

                Playlist get() {
                    return Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.getCurrentPlaylist();
                }

                PlaylistStatus status(Application app) {
                    return Audioplayer_1577418881_20f8ca3f01_3a2e998446_PlaylistManager.getStatus(app);
                }
            },
            new Manager(Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.class,
                    Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.getPackagePrefix()) {
                void set(Playlist playlist) {
                    Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.setCurrentPlaylist(playlist);
                }

                Playlist get() {
                    return Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.getCurrentPlaylist();
                }

                PlaylistStatus status(Application app) {
                    return Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.readStatus(app);
                }
            },
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** Sends the intent and waits for the manager's answer, which it returns. */
    private Intent run(Manager manager, Intent intent) throws Exception {
        // Any of these may be the manager's answer; run returns whichever comes first.
        String[] answers = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < answers.length; i++) {
            answers[i] = manager.prefix + "broadcast." + answers[i];
        }
        // A new recorder per call, registered before the start so an answer sent at once is not
        // missed; earlier recorders stay registered but are never read again.
        final Host.Recorder recorder = Host.Recorder.listen(answers);
        // app.startService only records the intent; host.until delivers it through
        // runStartedServices.
        app.startService(intent);
        host.until(() -> !recorder.intents.isEmpty());
        // Only the first answer is returned; a save that follows an expand arrives later and is
        // caught separately.
        return recorder.intents.get(0);
    }

    private Intent request(Manager manager, String action, String filename) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
        // A null filename leaves the FILENAME extra out altogether, as CANCEL needs none.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private Intent expandRequest(Manager manager, String filename) {
        // The resource arrays of the podcast's tracks, plus SAVE_AFTER_EXPANDING so that a
        // successful expand also writes the file, sending PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return request(manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Two tracks with titles, descriptions and types; the second is of type stream, which loading
     * must restore as AudioItem.Type.STREAM. EpisodeScreenTest also uses this playlist.
     */
    static Playlist samplePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("sample", "Sample");
        return expander.setTracks(new String[]{"http://localhost:8631/episode1.wav", "http://localhost:8631/stream"},
                new String[]{"One", "Live"}, new String[]{"First", "On air"}, new String[]{"file", "stream"}).build();
    }

    private static String action(Intent intent) {
        // Same suffix rule as Recorder.actions: PLAYLIST_LOADED is taken from the full action.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        // Saved once; every manager loads the same file and must report it as FRESH.
        new Playlist.PlaylistLoader(samplePlaylist()).save(app, "fresh.json");
        for (Manager manager : MANAGERS) {
            Intent answer = run(manager, request(manager, "LOAD", "fresh.json"));
            assertEquals("PLAYLIST_LOADED", action(answer));
            assertEquals("sample", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("http://localhost:8631/stream", manager.get().getItem(1).uri);
            assertEquals(AudioItem.Type.STREAM, manager.get().getItem(1).type);
            assertEquals(PlaylistStatus.FRESH, manager.status(app));
        }
    }

    @Test
    public void loadRefusesStaleMissingAndUnreadableFiles() throws Exception {
        new Playlist.PlaylistLoader(samplePlaylist()).save(app, "stale.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("stale.json").toPath()), StandardCharsets.UTF_8));
        // Two days back: 2 * 24 * 3600 * 1000 ms = 172800000 ms, old enough for the managers to
        // answer STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        try (FileOutputStream out = app.openFileOutput("stale.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Not JSON, so its load fails with ERROR_LOADING rather than NOT_FOUND.
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        for (Manager manager : MANAGERS) {
            Intent answer = run(manager, request(manager, "LOAD", "stale.json"));
            assertEquals("PLAYLIST_NOT_LOADED", action(answer));
            assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
            // Without a maximum age any age will do.
            assertEquals("PLAYLIST_LOADED", action(run(manager, request(manager, "LOAD", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))));
            assertEquals("NOT_FOUND", run(manager, request(manager, "LOAD", "missing.json")).getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", run(manager, request(manager, "LOAD", "broken.json")).getStringExtra(EXTRA + "STATUS"));
            // An empty file name is answered by the ERROR broadcast rather than
            // PLAYLIST_NOT_LOADED, though the status is still ERROR_LOADING.
            Intent error = run(manager, request(manager, "LOAD", ""));
            assertEquals("ERROR", action(error));
            assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        for (Manager manager : MANAGERS) {
            // A playlist built with only the podcast playlist's name and without setTracks, held
            // by the manager before it expands.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.name = "Podcast_1577418881_9497735d7d_eedfe0adaf/podcast_playlist_2";
            manager.set(expander.build());
            // A PLAY of the playlist's first track waits for it; the player gets the expanded list.
            AudioService audio = host.service(AudioService.class);
            // Recorded ahead of the EXPAND request, so runStartedServices delivers it to the
            // service first.
            app.startService(new Intent("com.pritafen.pianomusic.audio.action.PLAY", null, app, AudioService.class)
                    .putExtra("com.pritafen.pianomusic.extra.PLAYLIST_ID", expander.name));
            // Registered before run, so the save broadcast that follows the expanded answer is
            // recorded.
            final Host.Recorder saved = Host.Recorder.listen(manager.prefix + "broadcast.PLAYLIST_SAVED");
            Intent answer = run(manager, expandRequest(manager, "expanded.json"));
            assertEquals("PLAYLIST_EXPANDED", action(answer));
            assertEquals(expander.name, answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = manager.get();
            assertEquals(2, playlist.size());
            AudioItem episode = playlist.getItem(0);
            assertEquals("Episode 2: Evening Nocturne", episode.title);
            assertEquals("A slow nocturne for the end of the day.", episode.description);
            assertEquals("http://localhost:8631/episode2.wav", episode.uri);
            assertEquals("Tue, 08 Dec 2026 18:00:00 +0000", episode.pubDate);
            // 185 seconds is the duration the feed gives for this episode.
            assertEquals(185, episode.durationSeconds);
            assertTrue(episode.isDownloadable());
            host.until(() -> !saved.intents.isEmpty());
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "expanded.json");
            // Reading the file back with a separate loader checks the save itself, not just the
            // manager's in-memory playlist.
            assertEquals(episode.uri, loader.buildPlaylist(app).getItem(0).uri);
            assertEquals(PlaylistStatus.SAVED, manager.status(app));
            host.until(audio::isPlaying);
            assertEquals(episode.uri, audio.getCurrentItem().uri);
            // Destroyed so that the next manager's PLAY reaches a new AudioService without a
            // playlist.
            host.destroy(AudioService.class);
        }
    }

    @Test
    public void expandWithoutTheFeedHostFails() throws Exception {
        // Stopping the shared feed host makes every fetch fail; 0 means no wait for open
        // exchanges.
        Host.feedHost.stop(0);
        try {
            for (Manager manager : MANAGERS) {
                manager.set(samplePlaylist());
                Intent answer = run(manager, expandRequest(manager, "expanded.json"));
                assertEquals("ERROR", action(answer));
                assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
                // Nothing to expand from.
                manager.set(null);
                // The null playlist set above gets the same ERROR_EXPANDING status as the failed
                // fetch.
                assertEquals("ERROR_EXPANDING", run(manager, expandRequest(manager, "expanded.json")).getStringExtra(EXTRA + "STATUS"));
            }
        } finally {
            // Clearing the static and building a Host starts a new feed host for the tests that
            // follow.
            Host.feedHost = null;
            new Host();
        }
    }

    @Test
    public void saveWritesWhatLoadReadsBack() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist playlist = samplePlaylist();
            // Set so the round trip can check that the index and the repeat mode are written too.
            playlist.setCurrentIndex(1);
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            manager.set(playlist);
            assertEquals("PLAYLIST_SAVED", action(run(manager, request(manager, "SAVE", "saved.json"))));
            // Cleared so the LOAD below must rebuild the playlist from the file.
            manager.set(null);
            run(manager, request(manager, "LOAD", "saved.json"));
            Playlist loaded = manager.get();
            assertEquals(2, loaded.size());
            assertEquals("Live", loaded.getItem(1).title);
            assertEquals(1, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

            // An empty file name fails with ERROR_SAVING.
            Intent noName = run(manager, request(manager, "SAVE", ""));
            assertEquals("ERROR_SAVING", noName.getStringExtra(EXTRA + "STATUS"));
            manager.set(null);
            // Saving with no playlist also fails with ERROR_SAVING, even with a valid name.
            assertEquals("ERROR_SAVING", run(manager, request(manager, "SAVE", "saved.json")).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(samplePlaylist()).save(app, "fresh.json");
        for (Manager manager : MANAGERS) {
            // Recorded before the LOAD, so the first step delivers CANCEL first; the LOAD that
            // follows then answers CANCELLED_LOADING.
            app.startService(request(manager, "CANCEL", null));
            Intent answer = run(manager, request(manager, "LOAD", "fresh.json"));
            assertEquals("ERROR", action(answer));
            assertEquals("CANCELLED_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
            manager.set(samplePlaylist());
            // The expand right after, with a playlist set, is answered CANCELLED_EXPANDING as
            // well.
            assertEquals("CANCELLED_EXPANDING", run(manager, expandRequest(manager, "x.json")).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // No service runs here: the static queries read the status straight from each manager's
        // shared preferences.
        assertFalse(Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.isLoadingOrExpanding(app));
        // With nothing stored yet, the status reads UNKNOWN and the manager is not busy.
        assertEquals(PlaylistStatus.UNKNOWN, Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.readStatus(app));
        // As an earlier manager that ended while expanding left it.
        app.getSharedPreferences("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.isExpanding(app));
        assertTrue(Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences("com.pritafen.pianomusic.Audioplayer_1577418877_db2d1b294a_c4061c1f69.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "SAVING").commit();
        assertTrue(Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.isSavingOrExpanding(app));
        // SAVING counts for isSavingOrExpanding but not for isLoadingOrExpanding.
        assertFalse(Audioplayer_1577418877_db2d1b294a_c4061c1f69_PlaylistManager.isLoadingOrExpanding(app));
    }
}
