package com.pritafen.pianomusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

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

    private static Playlist three() {
        return new Playlist.PlaylistExpander("three", "Three").setTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[0], new String[]{"file", "file", "file"}).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = three();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.advance(Playlist.AdvanceTrigger.AUTO));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.AdvanceTrigger.AUTO));
        // A user's next leaves the repeated track.
        assertEquals(-1, playlist.advance(Playlist.AdvanceTrigger.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.advance(Playlist.AdvanceTrigger.AUTO));
        assertEquals(2, playlist.previous());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 20; i++) {
            int current = playlist.getCurrentIndex();
            assertNotEquals(current, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        }
        assertEquals(-1, new Playlist().advance(Playlist.AdvanceTrigger.MANUAL));
    }

    @Test
    public void lookupsAndMatching() {
        Playlist playlist = three();
        AudioItem b = playlist.getItem(1);
        AudioItem copy = new AudioItem("b", "B", null, AudioItem.Type.FILE);
        assertEquals(1, playlist.indexOf(b));
        assertEquals(-1, playlist.indexOf(copy));
        assertEquals(1, playlist.indexOfUri(copy.uri));
        assertTrue(b.matchesItem(copy));
        assertTrue(playlist.isAvailable(0));
        assertFalse(playlist.isAvailable(1));
        assertNull(playlist.getItem(3));
        assertTrue(playlist.matches(three()));
        assertFalse(playlist.isSameAs(three()));
        assertEquals("Podcast_1", new Playlist.PlaylistExpander("Podcast_1/list", null).build().activityNameFragment);
    }

    @Test
    public void onlyAFeedIsExpandedFromTheNetwork() {
        assertTrue(Playlist.loadFromResources(RuntimeEnvironment.getApplication(),
                R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_types, R.array.Podcast_1577418881_9497735d7d_eedfe0adaf_track_files));
        assertFalse(Playlist.loadFromResources(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_types, R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_files));
        // A static list is built straight from the arrays.
        Playlist stations = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).withResources(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_files, R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_titles,
                R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_descriptions, R.array.Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_types).build();
        assertEquals(3, stations.size());
        assertTrue(stations.getItem(0).type.isStream());
        assertEquals("A short prelude", stations.getItem(1).description);
        assertEquals("Audioplayer_1577418881_20f8ca3f01_3a2e998446_track_files", stations.filesPath);
        assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
        assertEquals(0, Playlist.PlaylistExpander.parseDuration("soon"));
    }

    @Test
    public void readsDatesTimesAndStatusPages() {
        assertEquals(new Date(1796752800000L), DateParser.parse("Tue, 08 Dec 2026 18:00:00 +0000"));
        assertEquals(new Date(1796752800000L), DateParser.parse("2026-12-08T18:00:00Z"));
        assertNull(DateParser.parse("next week"));
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        assertEquals("2:05", TimeFormatter.formatTime(125999));
        assertEquals("1:00:05", TimeFormatter.formatDuration(3605));
        assertNull(AudioInfo.parse("<html><body>Not a station</body></html>"));
        assertNull(AudioInfo.parse("12,1,40,100,30,128,Title"));
        assertEquals("Song, with a comma", AudioInfo.parse("<HTML><BODY>1,0,2,3,4,64,Song, with a comma</BODY></HTML>").getDescription());
    }
}
