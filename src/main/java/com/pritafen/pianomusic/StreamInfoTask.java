/*
 * Fetches the status page from the stream's own host and port and hands the parsed AudioInfo, or
 * an error code, to the listener. doInBackground runs load on the first URI; load can also be
 * called directly. Cancellation is checked only after the page is read, so every lookup ends in
 * exactly one listener call.
 */
package com.pritafen.pianomusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a stream's SHOUTcast status page (7.html at the root of the stream's server).
 */
class StreamInfoTask extends MetadataTask<String> {
    interface AudioLoadListener {
        void onAudioInfo(AudioInfo audioInfo);

        void onLoadError(String error, int errorType);
    }

    /**
     * Passed as errorType; the first argument is the stream URI, or the exception text after an
     * I/O failure.
     */
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_STATUS = -3;

    private final AudioLoadListener listener;

    StreamInfoTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        load(uris[0]);
        return null;
    }

    /** Tells the listener on this thread; false when the lookup failed. */
    boolean load(String streamUri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer a browser with the page, anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Reading stops once 8192 bytes are held, so the page is at most 8192 plus 1023
                // bytes, 9215 in all.
                for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            AudioInfo info = AudioInfo.parse(page.toString("UTF-8"));
            // A cancel wins over a parsed result, so no info reaches the listener after a cancel.
            if (isCancelled()) {
                listener.onLoadError(streamUri, ERROR_CANCELLED);
            } else if (info == null) {
                listener.onLoadError(streamUri, ERROR_NO_STATUS);
            } else {
                listener.onAudioInfo(info);
                return true;
            }
        } catch (IOException e) {
            // An I/O failure counts as a cancel when the task was already cancelled.
            listener.onLoadError(e.toString(), isCancelled() ? ERROR_CANCELLED : ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
