/*
 * A parcelable record of one track. Its uri and type decide how it is played, downloaded or
 * matched, and the other fields are display data. The queries isAsset, isLocal, isOffline and
 * isDownloadable look only at the type and the uri prefix, never at files.
 */
package com.pritafen.pianomusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the playlist's track type array.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types as written in the track type arrays: a bundled asset, a remote file, a live
     * stream, or a podcast feed whose episodes become remote files when the playlist expands.
     */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }

        /** Unknown names count as remote files. */
        static Type fromName(String name) {
            // Matching ignores case: "podcast" gives PODCAST, and "video" gives FILE.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * The empty item has the FILE type and empty strings; its other fields stay null or 0.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date as written in the feed; DateParser reads it. */
    public String pubDate;
    public int durationSeconds;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Plays from the device: an asset or a file. */
    public boolean isLocal() {
        return isAsset() || isOffline();
    }

    /** A file on the device, playable without a network. */
    public boolean isOffline() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isStreamOnly() {
        return type.isStream();
    }

    /** Only remote files over HTTP can be downloaded into the cache. */
    public boolean isDownloadable() {
        // Streams, podcasts and assets are never downloadable, even over HTTP.
        return type == Type.FILE && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Items match when they are the same object or have the same URI. */
    public boolean matchesItem(AudioItem other) {
        // Two distinct items whose uris are null do not match.
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR, field by field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        // The type is written as its name, so the reader needs an exact enum name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is set afterwards, once its name has been read in turn.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            // valueOf, unlike fromName, is exact and throws on an unknown name.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
