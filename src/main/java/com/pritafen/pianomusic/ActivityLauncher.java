/*
 * Holds a screen start as a Runnable, so AdManager.load can decide when it happens; run starts the
 * intent from the given activity.
 */
package com.pritafen.pianomusic;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run, for instance once an ad is closed.
 */
final class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
