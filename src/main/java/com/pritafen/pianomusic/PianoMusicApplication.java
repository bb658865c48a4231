/*
 * Sets up the helpers that have no context once, at process start, before any screen or service
 * uses them.
 */
package com.pritafen.pianomusic;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * Hands the helpers that have no Context of their own what they need from the app.
 */
public class PianoMusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        File downloads = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // getExternalFilesDir returns null when shared storage is unavailable, and the cache then
        // goes to an "audio_cache" folder in internal storage.
        AudioCacheMap.defaultDirectory = (downloads != null ? downloads : new File(getFilesDir(), "audio_cache")).getAbsolutePath();
    }
}
