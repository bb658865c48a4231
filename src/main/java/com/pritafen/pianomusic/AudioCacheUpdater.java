/*
 * Works on the live map when one is registered for the file, otherwise on the saved file or a new
 * empty map. It sets the item's path, pinned flag and DOWNLOADED status, then writes the map back
 * with AudioCacheSaver.writeCacheFile.
 */
package com.pritafen.pianomusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY is its URI, PATH its file) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one. It broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.pritafen.pianomusic.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are ignored without a broadcast.
        if (intent == null || !"com.pritafen.pianomusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCacheFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map of the default size. An unreadable one
                    // goes to the ERROR branch instead, and nothing is written.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            // On a registered map this also notifies its state listener when the status changed.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.pritafen.pianomusic.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so listeners get KEY, PATH and the file name back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
