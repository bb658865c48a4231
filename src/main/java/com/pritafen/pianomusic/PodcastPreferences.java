/*
 * Shows the podcast settings screen from an XML preference resource, and reads the chosen player
 * mode from the default shared preferences.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings: the player mode that both podcast screens read.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAYER_MODE = "player_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    static PlayerMode getPlayerMode(Context context) {
        // An unset preference gives STREAM. A stored string that names no PlayerMode makes valueOf
        // throw IllegalArgumentException.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
