/*
 * Static ad hooks that show nothing: a launch passed to load runs at once, and a given banner
 * layout is hidden.
 */
package com.pritafen.pianomusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. A launch that would wait for an interstitial goes
 * ahead at once, and the banner space stays hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void load(Activity activity, ActivityLauncher launcher) {
        // Runs on the caller's thread before load returns.
        launcher.run();
    }

    static void load(Activity activity, LinearLayout bannerLayout) {
        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
