/*
 * Checks Playlist, DateParser, TimeFormatter and AudioInfo directly under Robolectric, with the
 * application context supplying the resource arrays. The shuffle test drives one three-track
 * playlist through advance. The resource test compares a feed's arrays with a static list's and
 * then builds the static list. The last test gives each parser and formatter a good input and a
 * bad one. No test shares state with another; each builds what it needs.
 */
package com.pritafen.pianomusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the screens and services rest on: moving through a playlist, telling a feed from a
 * static list, and reading dates, times and status pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three tracks, all of type file, so shuffle has exactly three indexes to choose from.
     */
    private static Playlist three() {
        return new Playlist.PlaylistExpander("three", "Three").setTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[0], new String[]{"file", "file", "file"}).build();
    }

    @Test
    public void shufflePicksAnotherTrackOrAnyFromNone() {
        Playlist playlist = three();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Each of twenty manual advances must land on an index other than the current one, so
        // shuffle never repeats the track in hand while another exists.
        for (int i = 0; i < 20; i++) {
            int current = playlist.getCurrentIndex();
            assertNotEquals(current, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        }
        Set<Integer> firsts = new HashSet<>();
        // With the cursor reset to -1 there is no current track to avoid. The chance that a
        // hundred draws miss one of three indexes is about 3 × (2/3)^100, so the set must come out
        // as {0, 1, 2}.
        for (int i = 0; i < 100; i++) {
            playlist.setCurrentIndex(-1);
            firsts.add(playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), firsts);
    }

    @Test
    public void onlyAFeedIsExpandedFromTheNetwork() {
        // loadFromResources gives true for the feed's arrays and false for the static list's; that
        // flag is what decides whether a playlist is fetched from the network.
        assertTrue(Playlist.loadFromResources(RuntimeEnvironment.getApplication(),
                R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_types, R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_files));
        assertFalse(Playlist.loadFromResources(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_types, R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_files));
        // A static list is built straight from the arrays.
        Playlist stations = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).withResources(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_files, R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_titles,
                R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_descriptions, R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_types).build();
        // The static list has three entries taken straight from the arrays, and its first is a
        // stream. filesPath holds the resource entry name of the files array, not its contents.
        assertEquals(3, stations.size());
        assertTrue(stations.getItem(0).type.isStream());
        assertEquals("A short prelude", stations.getItem(1).description);
        assertEquals("Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_files", stations.filesPath);
        // One hour, two minutes and three seconds: 1×3600 + 2×60 + 3 = 3723. Text that isn't
        // colon-separated numbers gives 0.
        assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
        assertEquals(0, Playlist.PlaylistExpander.parseDuration("soon"));
    }

    @Test
    public void readsDatesTimesAndStatusPages() {
        // An RFC 822 style form and an ISO 8601 form of the same instant both parse to the same
        // Date; text in neither form gives null.
        assertEquals(new Date(1796752800000L), DateParser.parse("Tue, 08 Dec 2026 18:00:00 +0000"));
        assertEquals(new Date(1796752800000L), DateParser.parse("2026-12-08T18:00:00Z"));
        assertNull(DateParser.parse("next week"));
        // formatTime takes milliseconds and drops the remainder: 125999 ms is 125 s, or 2 min 5 s,
        // shown as "2:05". A negative time shows "0:00".
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        assertEquals("2:05", TimeFormatter.formatTime(125999));
        // formatDuration takes seconds and adds an hour field: 3605 s is 1 h 0 min 5 s, shown as
        // "1:00:05".
        assertEquals("1:00:05", TimeFormatter.formatDuration(3605));
        // AudioInfo.parse needs a comma list inside HTML and BODY tags, so the bare list gives
        // null. Everything after the sixth comma is the description, commas included.
        assertNull(AudioInfo.parse("<html><body>Not a station</body></html>"));
        assertNull(AudioInfo.parse("12,1,40,100,30,128,Title"));
        assertEquals("Song, with a comma", AudioInfo.parse("<HTML><BODY>1,0,2,3,4,64,Song, with a comma</BODY></HTML>").getDescription());
    }
}
