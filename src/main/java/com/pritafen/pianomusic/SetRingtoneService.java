/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the track,
 * folder and sound type from extras, opens the source through open and streams it with copy into
 * the public folder for that type. It then registers the file with the media store and sets the
 * result as the default sound. From API 29 the media row is inserted first and the bytes are
 * written through its content URI; older versions write a file and then insert a row pointing at
 * its path. Every failure, a missing item included, ends as the ERROR broadcast rather than an
 * exception.
 */
package com.pritafen.pianomusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the system's sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.pritafen.pianomusic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // With no intent there is no request, so nothing is broadcast.
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // Any type that is neither ringtone nor notification goes to the alarms folder; a
            // missing type extra counts as ringtone.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Each flag is true only when the requested type matches it.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            try (InputStream in = open(item, folder)) {
                if (Build.VERSION.SDK_INT >= 29) {
                    // RELATIVE_PATH puts the row's file in the shared folder for the type; the
                    // media store creates that file, so the bytes are written afterwards through
                    // the returned URI.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null URI skips the copy and is reported as an error once the stream is
                    // closed.
                    if (sound != null) {
                        try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                            copy(in, out);
                        }
                    }
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // mkdirs creates the public folder when it is missing; if it cannot, opening
                    // the file throws and the error is broadcast.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    // On older versions the row records the file's absolute path, and the content
                    // URI is chosen from that path.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            }
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures alike, such as a missing item, become an ERROR broadcast
            // carrying the exception's text.
            reply = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        // An intent with a category matches only filters that list it, so receivers must register
        // for the default category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Assets are read relative to the folder when one is given, e.g. folder "music" and uri
     * "tune.mp3" open "music/tune.mp3"; offline items open the local path of their file URI, and
     * anything else is fetched from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isOffline()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies until read returns -1 at end of stream, holding at most 8 KB in memory whatever the
     * track size.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
