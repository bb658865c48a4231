/*
 * Each request, handled on the IntentService worker thread, looks up the live map for its file
 * name and writes it with writeCacheFile. The outcome word is appended to the broadcast action.
 * AudioCacheUpdater uses startForeground and writeCacheFile too.
 */
package com.pritafen.pianomusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to that file in
 * the app's files folder, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared by this service and AudioCacheUpdater, which both call startForeground.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must enter the foreground at once. */
    static void startForeground(Service service) {
        // Below API 26 no notification is posted.
        if (Build.VERSION.SDK_INT >= 26) {
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
        }
    }

    /** Written to a temporary file first, so a failed write leaves the old file whole. */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // openFileOutput takes a bare file name, so the name is taken from the temporary file's
        // path.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
            map.write(out);
        }
        // The rename puts the new content in place of the old file. When it fails, the temporary
        // file stays behind and an IOException is raised.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate covers every request, since the service is created
        // before its first request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and ERROR is reported.
        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.pritafen.pianomusic.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
