/*
 * Holds the numbers from a SHOUTcast status page, filled by parse, and turns them into display
 * text with describeStatus. getDescription gives the song text, or "" when there is none.
 */
package com.pritafen.pianomusic;

import android.content.Context;

/**
 * What a track's lookup found: a SHOUTcast station's status, or a file's tags as the description.
 */
public class AudioInfo {
    private static final AudioInfo EMPTY = new AudioInfo();

    /** 0 offline, 1 online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;
    String description = "";

    /** The shared instance that stands for no info. */
    public static AudioInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The station's status, listeners, peak, maximum and bitrate, a line each. A status of 0 shows
     * as offline; any other value shows as online.
     */
    String describeStatus(Context context) {
        // Lines are joined with the platform line separator.
        String newLine = System.getProperty("line.separator");
        return context.getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine + context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)
                + newLine + context.getString(R.string.metadata_peak_listeners, peakListeners)
                + newLine + context.getString(R.string.metadata_max_listeners, maxListeners)
                + newLine + context.getString(R.string.metadata_bitrate, bitrate);
    }

    /**
     * Reads a SHOUTcast status page (7.html), whose body is "current listeners, status, peak, max,
     * unique listeners, bitrate, song title". Null when the page is not one.
     */
    static AudioInfo parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Tags are searched for in a lowercased copy so that "<BODY>" matches too; the indexes are
        // then applied to the original text.
        if (start < 0 || end < start) {
            return null;
        }
        // start + 6 skips "<body>" itself. The limit 7 keeps commas inside the title:
        // "12,1,40,100,9,128,Song, Title" gives six numbers and "Song, Title".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        // Six fields are required; the title may be missing.
        if (fields.length < 6) {
            return null;
        }
        AudioInfo info = new AudioInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric field, even a blank one, rejects the whole page.
            return null;
        }
        info.description = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
