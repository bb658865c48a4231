/*
 * IntentService runs onHandleIntent for queued intents one at a time on its worker, while
 * onStartCommand runs on the main thread as each intent arrives. That split lets a CANCEL mark its
 * URI at once, before the queued CANCEL itself is handled; the worker checks the mark before a
 * download starts and between chunks. Data goes to a .part file that is renamed onto TO_PATH only
 * when complete, and every broadcast copies the request's extras so receivers can tell downloads
 * apart.
 */
package com.pritafen.pianomusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * A CANCEL for a URI stops its running or queued download.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.pritafen.pianomusic.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pritafen.pianomusic.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pritafen.pianomusic.extra.";
    /**
     * At most one PROGRESS broadcast per 64 KiB written; with 8192-byte reads that is every eighth
     * read.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /** Written on the main thread by onStartCommand, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // super queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        if (ACTION_CANCEL.equals(request.getAction())) {
            // The requests queued before this cancel are done: it must not outlive them.
            cancelled.remove(request.getStringExtra(EXTRA + "FROM_URI"));
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // remove consumes the mark, so one CANCEL stops at most one request for that URI.
        if (cancelled.remove(fromUri)) {
            send("CANCELLED", request);
            return;
        }
        send("DOWNLOADING", request);
        // Writing to a side file means TO_PATH never holds a partial download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout throws SocketTimeoutException, an IOException, so it ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 is an error, including 206 or a redirect the connection did not
            // follow.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.error_http_status, code));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the case-sensitive comparison: "audio/mpeg;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                sendError(request, getString(R.string.error_unacceptable_mime_type, type));
                return;
            }
            // -1 when the server sends no length; it goes out as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0, reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk, so a cancel takes effect within one read of
                    // arriving.
                    if (cancelled.remove(fromUri)) {
                        // Closed before deleting so the file is no longer open; try-with-resources
                        // closes it again, which does nothing to a closed stream.
                        out.close();
                        part.delete();
                        send("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP_BYTES) {
                        sendProgress(request, done, total);
                        reported = done;
                    }
                }
            }
            // Sent even below the step, so the final count always arrives, 0 for an empty body.
            sendProgress(request, done, total);
            File to = new File(toPath);
            // The old file is deleted first because renameTo may fail onto an existing file;
            // either failure becomes the IOException below, which removes the part file.
            if ((to.exists() && !to.delete()) || !part.renameTo(to)) {
                throw new IOException("Unable to write " + toPath);
            }
            send("DOWNLOADED", request);
        } catch (IOException e) {
            part.delete();
            sendError(request, e.toString());
        } finally {
            // Runs on every exit, including the early returns after an error status or a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, so each broadcast carries FROM_URI, TO_PATH and whatever else
        // the caller put in.
        intent.putExtras(request);
        return intent;
    }

    private void send(String name, Intent request) {
        broadcastManager.sendBroadcast(broadcast(name, request));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
