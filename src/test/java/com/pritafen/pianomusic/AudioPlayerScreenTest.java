/*
 * Opens the audio player activity under Robolectric, waits for its three rows, then taps rows and
 * reads the details dialog through details and text. Row 0 is a live stream with a station status,
 * row 1 a WAV file whose tags come from ShadowMediaMetadataRetriever, and row 2 a station on port
 * 8639. The tests check what the dialog shows, what happens without a network or when the lookup
 * fails, and that backing out drops a late answer.
 */
package com.pritafen.pianomusic;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The audio player screen and a tapped track's details.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audioplayer_1577418881_20f8ca3f01_3a2e998446 screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        screen = Robolectric.buildActivity(Audioplayer_1577418881_20f8ca3f01_3a2e998446.class).setup().get();
        // The list fills after setup, so every test starts only once all three rows exist.
        host.until(() -> PodcastScreenTest.list(screen).getChildCount() == 3);
    }

    /** Taps a row and waits for the details dialog. */
    private View details(int index) throws Exception {
        // The flag is reset first, so the wait below ends only when this tap's dialog is filled
        // in.
        screen.detailsShown = false;
        PodcastScreenTest.list(screen).getChildAt(index).performClick();
        // A dialog shows at once after the tap; the details are read only after detailsShown turns
        // true.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.until(() -> screen.detailsShown);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View details, int id) {
        TextView view = (TextView) details.findViewById(id);
        // Hidden fields read as empty, so an absent tag or status compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listsItsTracks() {
        assertEquals("Piano Radio live", ((TextView) PodcastScreenTest.list(screen).getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertEquals("Night Piano Radio", ((TextView) PodcastScreenTest.list(screen).getChildAt(2).findViewById(android.R.id.text1)).getText());
        assertEquals("Piano Radio", screen.getTitle().toString());
    }

    @Test
    public void aStreamShowsItsStationsStatus() throws Exception {
        View details = details(0);
        assertEquals("Piano Radio live", text(details, R.id.title_text));
        assertEquals("Chopin - Nocturne Op. 9 No. 2", text(details, R.id.comment_text));
        assertEquals("Station online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(details, R.id.shoutcast_text));
        assertEquals("Solo piano around the clock", text(details, R.id.description_text));
        assertTrue(screen.detailsShown);
    }

    @Test
    public void aFileShowsItsTags() throws Exception {
        // Tags are keyed by the data source the screen hands the retriever, here the track's URL
        // with no headers.
        DataSource source = DataSource.toDataSource("http://localhost:8631/episode1.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Keys");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Classical");
        View details = details(1);
        assertEquals("Prelude in C", text(details, R.id.title_text));
        assertEquals("Ann Keys", text(details, R.id.artist_text));
        // No album tag was added, so the album reads empty, and a file gets no station status.
        assertEquals("", text(details, R.id.album_text));
        assertEquals("Classical", text(details, R.id.genre_text));
        assertEquals("", text(details, R.id.shoutcast_text));

        // A file without tags: empty texts.
        ShadowMediaMetadataRetriever.reset();
        // reset drops all added metadata, so the second tap finds no tags while the description
        // still shows.
        details = details(1);
        assertEquals("", text(details, R.id.artist_text));
        assertEquals("A short prelude", text(details, R.id.description_text));
    }

    @Test
    public void withoutANetworkTheDetailsShowAtOnce() throws Exception {
        // Without a network the dialog opens without waiting for a station status.
        host.setNetwork(-1);
        View details = details(0);
        assertEquals("Piano Radio live", text(details, R.id.title_text));
        assertEquals("", text(details, R.id.shoutcast_text));
        assertEquals("Solo piano around the clock", text(details, R.id.description_text));
    }

    @Test
    public void aFailedLookupShowsAToast() throws Exception {
        // Nothing listens on the third row's port in this test, so the lookup fails to connect.
        PodcastScreenTest.list(screen).getChildAt(2).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        host.until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The failure dismisses the progress dialog, shows the toast and keeps the exception text
        // in errorMessage.
        assertFalse(progress.isShowing());
        assertTrue(screen.errorMessage.contains("ConnectException"));
    }

    @Test
    public void backOnGettingTrackInfoDropsTheLookup() throws Exception {
        // The third row's station answers only after back: first its status, then a page without one.
        String status = new String(Files.readAllBytes(Paths.get("stubs/feedhost/7.html")), "UTF-8");
        // The test opens the third row's port itself, so each lookup connects and waits until an
        // answer is written after back.
        try (ServerSocket station = new ServerSocket(8639)) {
            for (String page : new String[]{status, "<html></html>"}) {
                PodcastScreenTest.list(screen).getChildAt(2).performClick();
                // Back on the progress dialog abandons the lookup before the station has answered.
                ShadowDialog.getLatestDialog().onBackPressed();
                host.settle();
                try (Socket lookup = station.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(lookup.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers; the response
                    // is written only then.
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    // An HTTP/1.0 answer without a length ends when the socket closes at the end
                    // of the try block.
                    lookup.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + page).getBytes("UTF-8"));
                }
                host.settle();
            }
        }
        // Neither the valid status nor the page without one produced a details dialog or a toast
        // after back.
        assertFalse(screen.detailsShown);
        assertNull(ShadowToast.getLatestToast());
    }
}
