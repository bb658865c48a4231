/*
 * Each request is handled on the IntentService worker thread, one at a time, and the file is
 * parsed by AudioCacheMap.read. The outcome word is appended to the broadcast action, so listeners
 * filter on the full action string.
 */
package com.pritafen.pianomusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME, registers the map with AudioCacheService.putCache and then
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** FileNotFoundException for a missing file. */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        // The stream is closed whether or not parsing succeeds.
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
        String result;
        try {
            // putCache is called only when the read succeeds, so a missing or broken file
            // registers nothing.
            AudioCacheService.putCache(filename, readCacheFile(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.pritafen.pianomusic.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
        // Defaults to false when the request lacks it.
        reply.putExtra("com.pritafen.pianomusic.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pritafen.pianomusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
