package com.pritafen.pianomusic;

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
     * Reads a SHOUTcast status page (7.html), whose body is "current listeners, status, peak, max,
     * unique listeners, bitrate, song title". Null when the page is not one.
     */
    static AudioInfo parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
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
            return null;
        }
        info.description = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
