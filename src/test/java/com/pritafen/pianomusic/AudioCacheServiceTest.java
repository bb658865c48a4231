/*
 * Runs AudioCacheService under Robolectric with the Host helper: each test gets the service from
 * Host, points it at its own cache file and records the cache broadcasts. It then drives
 * downloads, cancels, deletes, saves and loads, and waits through Host.until for the broadcast or
 * status that shows the outcome. Downloads fetch from localhost port 8631, and the first test
 * compares the result with stubs/feedhost/episode1.wav. The last test exercises AudioCacheMap
 * alone, without the service.
 */
package com.pritafen.pianomusic;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache, through AudioCacheService's own intents and bound calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EPISODE = "http://localhost:8631/episode1.wav";
    /**
     * Action prefix of the service's local broadcasts; EXTRA prefixes the keys of their extras.
     */
    private static final String CACHE = "com.pritafen.pianomusic.AudioCache.broadcast.";
    private static final String EXTRA = "com.pritafen.pianomusic.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService cache;
    private Host.Recorder broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("test_cache.dat");
        // The recorder collects every local broadcast with one of these actions, in order of
        // arrival.
        broadcasts = Host.Recorder.listen(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "STATUS_CHANGE",
                CACHE + "DELETED", CACHE + "ERROR", CACHE + "LOADED", CACHE + "SAVED");
        // A cache file not written yet is reported as an error.
        awaitBroadcast("ERROR");
        // Clearing here leaves each test only the broadcasts its own steps cause.
        broadcasts.intents.clear();
    }

    private void awaitBroadcast(final String name) throws Exception {
        // last returns the newest recorded intent with that action, so the wait ends at the first
        // such broadcast.
        host.until(() -> broadcasts.last(CACHE + name) != null);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] progress = new Notification[1];
        IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast snapshots the download notification, so progress[0] ends as the
        // one shown at the last update.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        }, filter);
        // download returns true once the request is accepted, and the status is QUEUED before any
        // download work runs.
        assertTrue(cache.download(EPISODE, false));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EPISODE));
        awaitBroadcast("DOWNLOADED");
        // Three status changes precede DOWNLOADED, and the third already carries status
        // DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADED"), broadcasts.actions());
        assertEquals("DOWNLOADED", broadcasts.intents.get(2).getStringExtra(EXTRA + "STATUS"));
        assertTrue(cache.hasFile(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        assertArrayEquals(Files.readAllBytes(new File("stubs/feedhost/episode1.wav").toPath()), Files.readAllBytes(file.toPath()));
        // Maximum and current progress are equal, so the last notification shows a finished
        // download.
        assertEquals(2044, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(2044, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        // The greedy pattern strips everything up to the last underscore, leaving the file name
        // that ends the notification text.
        assertEquals("episode1.wav", progress[0].extras.getString(Notification.EXTRA_TEXT).replaceAll(".*_", ""));

        // A second request for a cached file still returns true, but answers ALREADY_IN_CACHE with
        // the stored path and leaves foreground mode.
        assertTrue(cache.download(EPISODE, false));
        awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), broadcasts.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The same through the DOWNLOAD intent.
        String second = "http://localhost:8631/episode2.wav";
        app.startService(new Intent("com.pritafen.pianomusic.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", second));
        // The newest DOWNLOADED broadcast names the first episode until the second one finishes.
        host.until(() -> second.equals(broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(second));
    }

    @Test
    public void refusesWithoutNetworkOrUriAndReportsBadAnswers() throws Exception {
        // An empty URI is refused even while a network is present.
        assertFalse(cache.download("", false));
        // With the network gone a valid URI is refused too, and the service leaves foreground
        // mode.
        host.setNetwork(-1);
        assertFalse(cache.download(EPISODE, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A page is no audio file, and a missing file is an HTTP error.
        for (String uri : new String[]{"http://localhost:8631/7.html", "http://localhost:8631/missing.wav"}) {
            // Both requests are accepted; the failure shows only later as status ERROR, with no
            // file left at the item's path.
            assertTrue(cache.download(uri, false));
            host.until(() -> cache.getStatus(uri) == CacheItem.CacheStatus.ERROR);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        // Holding the downloader's looper keeps the download from running, so the cancel is made
        // while it is still queued; unPause then lets it run into the cancel.
        ShadowLooper downloader = host.holdDownloader();
        cache.download(EPISODE, false);
        cache.cancelDownload(EPISODE);
        host.runStartedServices();
        downloader.unPause();
        host.until(() -> cache.getStatus(EPISODE) == CacheItem.CacheStatus.CANCELLED);
        // A cancelled download keeps neither a file nor a cached flag.
        assertFalse(cache.hasFile(EPISODE));
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
    }

    @Test
    public void aCancelAsADownloadEndsSparesTheNextDownload() throws Exception {
        cache.download(EPISODE, false);
        File file = new File(cache.getFilePath(EPISODE));
        // The downloader ends before the main thread hears of it, so the cancel still goes out.
        host.runStartedServices();
        // Polls every 10 ms for up to 20 seconds; a timeout just lets the test go on.
        for (long end = System.currentTimeMillis() + 20000; !file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        cache.cancelDownload(EPISODE);
        // The late cancel does not undo the finished download, which still reports DOWNLOADED.
        awaitBroadcast("DOWNLOADED");
        broadcasts.intents.clear();
        cache.download(EPISODE, true, false, null);
        // Waiting for either outcome makes a cancel wrongly carried over fail the assertion below
        // instead of timing out.
        host.until(() -> cache.getStatus(EPISODE) == CacheItem.CacheStatus.CANCELLED || broadcasts.last(CACHE + "DOWNLOADED") != null);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        cache.download(EPISODE, false);
        awaitBroadcast("DOWNLOADED");
        File file = new File(cache.getFilePath(EPISODE));
        // Deleting needs no network.
        host.setNetwork(-1);
        // deleteCache returns true when the request is made; the outcome arrives later as DELETED
        // or ERROR.
        assertTrue(cache.deleteCache(EPISODE));
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.hasFile(EPISODE));
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE));

        // A folder that holds a file cannot be deleted.
        file.mkdirs();
        new File(file, "keep").createNewFile();
        // setCached marks the item as holding a file again, so the delete targets a path that is
        // now a non-empty folder.
        cache.setCached(EPISODE, true);
        assertTrue(cache.deleteCache(EPISODE));
        awaitBroadcast("ERROR");
        // The message is the app's unable_to_delete_file text with the path, and the item still
        // counts as cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                broadcasts.last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.hasFile(EPISODE));
    }

    @Test
    public void keepsStatusesAndPositionsAcrossRestarts() throws Exception {
        cache.setProgressAndStatus(EPISODE, 1234, CacheItem.CacheStatus.PAUSED);
        // Destroying the service writes its cache file, and the test waits for that file before
        // starting a new service.
        host.destroy(AudioCacheService.class);
        host.until(() -> app.getFileStreamPath("test_cache.dat").exists());
        AudioCacheService.putCache("test_cache.dat", null);

        cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("test_cache.dat");
        // The values checked next arrive with the LOADED broadcast of the new service.
        awaitBroadcast("LOADED");
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE));
        assertEquals(1234, cache.getProgress(EPISODE));

        // The shared file is folded in once, then deleted.
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setProgress("http://localhost:8631/episode2.wav", 99);
        AudioCacheSaver.writeCacheFile(app, "audio_cache.dat", shared);
        cache.loadAndMerge("audio_cache.dat");
        host.until(() -> cache.getProgress("http://localhost:8631/episode2.wav") == 99);
        // Merging adds the shared entry without overwriting the existing item's progress.
        assertEquals(1234, cache.getProgress(EPISODE));
        host.until(() -> !app.getFileStreamPath("audio_cache.dat").exists());
        // With the shared file gone, a second merge starts no service at all.
        cache.loadAndMerge("audio_cache.dat");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aChangeWhileSavingIsSavedNextTime() throws Exception {
        // The status is PAUSED when the save starts and STOPPED only after the file is written, so
        // the first save holds the old value.
        cache.setStatus(EPISODE, CacheItem.CacheStatus.PAUSED);
        AudioCacheService.requestSave(app, cache);
        host.runStartedServices();
        // The saver has written the file; its answer has not reached the service yet.
        File file = app.getFileStreamPath("test_cache.dat");
        for (long end = System.currentTimeMillis() + 20000; !file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        Thread.sleep(5);
        // Made between the write and the SAVED broadcast, so only the next save can carry it.
        cache.setStatus(EPISODE, CacheItem.CacheStatus.STOPPED);
        awaitBroadcast("SAVED");
        broadcasts.intents.clear();
        AudioCacheService.requestSave(app, cache);
        awaitBroadcast("SAVED");
        assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheLoader.readCacheFile(app, "test_cache.dat").getStatus(EPISODE));
    }

    @Test
    public void recordsADownloadForAFileNoLongerCurrent() throws Exception {
        cache.download(EPISODE, false);
        // The download intent is captured instead of run, the current file is switched, and only
        // then is the intent delivered.
        Intent download = shadowOf(app).getNextStartedService();
        cache.setCurrentFile("other_cache.dat");
        app.startService(download);
        awaitBroadcast("DOWNLOADED");
        // The result goes to the file current when the download was requested: the service no
        // longer tracks the URI, but test_cache.dat records it as downloaded with an existing
        // file.
        assertFalse(cache.isTracked(EPISODE));
        AudioCacheMap recorded = AudioCacheLoader.readCacheFile(app, "test_cache.dat");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getStatus(EPISODE));
        assertTrue(recorded.hasFile(EPISODE));
        assertTrue(new File(recorded.getFilePath(EPISODE)).exists());
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        final String[] deleted = new String[1];
        // Capacity 2; the listener stores each removal as the URI followed by its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted[0] = fromUri + " " + success);
        File file = new File(map.createFilePath(EPISODE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setPath(EPISODE, file.getPath());
        map.setStatus("b", CacheItem.CacheStatus.QUEUED);
        // Reading EPISODE's status marks it as recently used, so b is the older entry when c
        // arrives and is the one dropped.
        map.getStatus(EPISODE);
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.contains(EPISODE));
        assertFalse(map.contains("b"));
        // With EPISODE and c held, adding d drops EPISODE, now least recently used, and deletes
        // its file; that is reported later, so the test waits for it.
        map.setStatus("d", CacheItem.CacheStatus.QUEUED);
        host.until(() -> deleted[0] != null);
        assertEquals(EPISODE + " true", deleted[0]);
        assertFalse(file.exists());
    }
}
