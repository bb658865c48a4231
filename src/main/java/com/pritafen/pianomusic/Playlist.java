/*
 * Holds a playlist's tracks, its cursor and its play settings, and moves the cursor with
 * previous() and advance() under the repeat and shuffle modes. PlaylistExpander builds a playlist
 * from resource string arrays and fetches and parses the RSS feed of each podcast entry.
 * PlaylistLoader writes a playlist as JSON to a private file and reads it back together with the
 * time it was saved. toJson and fromJson must stay in step, with enum fields stored by name. Both
 * helpers keep a volatile state, so another thread can cancel a long read or expansion.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), the repeat and shuffle modes and
 * the playback state last seen for it. Playlists are identified by their id.
 */
public class Playlist {
    /**
     * ONE_TRACK only affects an automatic advance at a track's end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { MANUAL }

    /** MANUAL is a user's previous/next, AUTO the end of a track. */
    public enum AdvanceTrigger { MANUAL, AUTO }

    /**
     * Shared by all playlists and created on first use by prepare(), which advance() calls before
     * every shuffle draw.
     */
    private static Random random;

    public String playlistId;
    public String name;
    public String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String folder;
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The adapter shows it as the current row's mark, and it is stored under its enum name.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The screen that shows one track of this playlist, and a part of its name. */
    public String activityClassName;
    public String activityNameFragment;
    /** Entry names of the resource arrays the playlist was expanded from. */
    public String filesPath;
    public String titlesPath;
    public String descriptionsPath;
    public String trackTypesPath;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex keeps the cursor within -1 to size - 1.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** True when the index is the playlist's current track. */
    public boolean isAvailable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Invalid indexes other than -1 are ignored. */
    public void setCurrentIndex(int index) {
        // On a 5-track list, 7 or -2 leave the cursor where it was, while -1 clears it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared by reference, so an equal item that is a different object is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop before it starts and gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor one track back and returns it. Before the first track it wraps to the last
     * only when repeating all tracks.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From index 0, or from -1 when nothing is current, the cursor goes to the last track
        // under ALL_TRACKS and to 0 otherwise. On 4 tracks from 0 with ALL_TRACKS, the result is
        // 3.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        return currentIndex;
    }

    /**
     * Moves the cursor to the next track and returns it, or returns -1 and leaves the cursor when
     * the list ends. At a track's end ONE_TRACK keeps the track; ALL_TRACKS wraps around; shuffle
     * picks another track at random.
     */
    public int advance(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only the end of a track repeats it. A user's next under ONE_TRACK still moves on, and
        // past the last track it returns -1.
        if (trigger == AdvanceTrigger.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            prepare();
            // Any other track than the current one; any track when there is none.
            boolean hasCurrent = isValidIndex(currentIndex);
            // On 5 tracks with current 2, nextInt(4) gives 0 to 3, and draws from 2 up are bumped
            // to 3 or 4. The pick is therefore one of 0, 1, 3 and 4 and is never past the end.
            // With no current track, all 5 are possible.
            next = random.nextInt(hasCurrent ? items.size() - 1 : items.size());
            if (hasCurrent && next >= currentIndex) {
                next++;
            }
        } else {
            // Sequential order; with no current track (-1) this starts at 0.
            next = currentIndex + 1;
        }
        // Only the sequential step can get here. On 5 tracks from index 4, the list ends with -1
        // and the cursor stays at 4, unless ALL_TRACKS wraps it to 0.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        currentIndex = next;
        return next;
    }

    /** Playlists match when they have the same id. */
    public boolean matches(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public boolean isSameAs(Object other) {
        // Identity, unlike matches(), which compares ids.
        return other == this;
    }

    /** Readies the random source that shuffling draws from. */
    static synchronized void prepare() {
        // Synchronized, so two threads shuffling at once still create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track types hold a podcast feed with a file entry, so the playlist is
     * expanded from the feed rather than built straight from the arrays.
     */
    static boolean loadFromResources(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs types and files by index up to the shorter array. A podcast with an empty file
        // entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String opt(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so both come back as null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key that is put with a null value, so null fields are left out and opt
        // reads them back as null. The enum fields are always written, and fromJson requires them.
        json.put("playlistId", playlistId).put("name", name).put("title", title)
                .put("description", description).put("category", category).put("author", author)
                .put("artwork", artwork).put("folder", folder).put("origin", origin.name())
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("playbackState", playbackState.name()).put("activityClassName", activityClassName)
                .put("activityNameFragment", activityNameFragment).put("filesPath", filesPath)
                .put("titlesPath", titlesPath).put("descriptionsPath", descriptionsPath)
                .put("trackTypesPath", trackTypesPath).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("pubDate", item.pubDate)
                    .put("durationSeconds", item.durationSeconds).put("type", item.type.name()));
        }
        json.put("items", array);
        return json;
    }

    /** Stops early, with what was read so far, once the loader is cancelled. */
    static Playlist fromJson(JSONObject json, PlaylistLoader loader) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.playlistId = opt(json, "playlistId");
        playlist.name = opt(json, "name");
        playlist.title = opt(json, "title");
        playlist.description = opt(json, "description");
        playlist.category = opt(json, "category");
        playlist.author = opt(json, "author");
        playlist.artwork = opt(json, "artwork");
        playlist.folder = opt(json, "folder");
        // getString throws JSONException when a key is missing, and valueOf throws
        // IllegalArgumentException for an unknown name. load turns both into an IOException.
        playlist.origin = PlaylistOrigin.valueOf(json.getString("origin"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        playlist.activityClassName = opt(json, "activityClassName");
        playlist.activityNameFragment = opt(json, "activityNameFragment");
        playlist.filesPath = opt(json, "filesPath");
        playlist.titlesPath = opt(json, "titlesPath");
        playlist.descriptionsPath = opt(json, "descriptionsPath");
        playlist.trackTypesPath = opt(json, "trackTypesPath");
        JSONArray array = json.getJSONArray("items");
        // The cancellation check runs before each item, so a cancelled load keeps the items read
        // up to that point.
        for (int i = 0; i < array.length() && !loader.isCancelled(); i++) {
            JSONObject object = array.getJSONObject(i);
            AudioItem item = new AudioItem(opt(object, "uri"), opt(object, "title"), opt(object, "description"),
                    AudioItem.Type.valueOf(object.getString("type")));
            item.artist = opt(object, "artist");
            item.album = opt(object, "album");
            item.pubDate = opt(object, "pubDate");
            item.durationSeconds = object.getInt("durationSeconds");
            playlist.items.add(item);
        }
        // Set after the items because setCurrentIndex checks the index against the size. If a
        // cancelled read kept 3 items and the saved index was 5, the cursor stays at -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The file keeps the
     * time it was saved, which the playlist managers compare with their maximum age.
     */
    public static class PlaylistLoader {
        /**
         * Nothing in the loader sets CANCELLED; another thread sets it through the public state
         * field.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED }

        /**
         * Volatile, so that CANCELLED set on another thread is seen by the loop in fromJson.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // The whole file is read into memory in 8 KiB chunks before parsing.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Decoded as UTF-8, the encoding that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp is required, so a file without it counts as unreadable.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json, this);
            } catch (JSONException | IllegalArgumentException e) {
                // A failed parse returns the loader to IDLE. The previous playlist is kept,
                // because the assignment above never completed.
                state = LoaderState.IDLE;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A load cancelled during fromJson stays CANCELLED, even though a partial playlist was
            // stored.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time is added here, not by toJson, so only saved files carry it.
                JSONObject json = playlist.toJson().put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // SAVED is only reached when the write finishes without an exception.
            state = LoaderState.SAVED;
        }

        public Playlist buildPlaylist(Context context) {
            // The playlist from the last successful load, or the one given to the constructor;
            // null on a new loader before any load.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The last load did not finish. */
        public boolean isStopped() {
            // True in every other state, including IDLE, SAVING and SAVED.
            return state != LoaderState.LOADED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). A podcast
     * entry is fetched over HTTP, and the items of its RSS feed become the episodes.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, EXPANDING, FINISHED, CANCELLED }

        /**
         * These settings are copied into the built playlist by build().
         */
        public String name;
        public String title;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String filesPath;
        public String titlesPath;
        public String descriptionsPath;
        public String trackTypesPath;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by any podcast feed that fails. Once it is set, build() returns null whatever else
         * was read.
         */
        private boolean failed;
        /**
         * Volatile, so cancel() from another thread stops the loops in setTracks and readFeed.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        /** The playlist's id will be its name. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // Entry names, not ids, are stored, so the playlist records which arrays it came from.
            filesPath = resources.getResourceEntryName(filesResId);
            titlesPath = resources.getResourceEntryName(titlesResId);
            descriptionsPath = resources.getResourceEntryName(descriptionsResId);
            trackTypesPath = resources.getResourceEntryName(typesResId);
            return setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Runs on the caller's thread; a feed that cannot be fetched makes build() return null. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            items.clear();
            // The files array drives the loop. Where the other arrays are shorter, the title is
            // "", the description is null and the type name is null.
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        // A podcast entry adds no item of its own; its feed's episodes are
                        // appended in its place.
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // The remaining entries are still read after a failed feed.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : null, type));
                }
            }
            // A cancelled expansion keeps CANCELLED, so isFinished() stays false.
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read timeouts of 15 seconds each. Hitting one throws an IOException,
            // which marks the expansion failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state != ExpanderState.CANCELLED; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Every item start begins a fresh episode. Tags met before any item, such
                        // as the channel's own title, are skipped.
                        if ("item".equals(tag)) {
                            episode = new AudioItem("", "", null, AudioItem.Type.FILE);
                        } else if (episode == null) {
                            continue;
                        } else if ("title".equals(tag)) {
                            // nextText reads the element's text and moves to its end tag.
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            episode.pubDate = parser.nextText().trim();
                        } else if ("duration".equals(tag)) {
                            episode.durationSeconds = parseDuration(parser.nextText().trim());
                        } else if ("enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // Episodes without an enclosure URL are dropped.
                        if (episode.uri != null && episode.uri.length() > 0) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** "1:02:03", "2:03" or "123" seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the running total by 60 before it is added: "1:02:03" gives
                // 1, then 62, then 3723. An empty or non-numeric part returns 0.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** Null when a feed could not be fetched. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // The name stands in as the id when none was given.
            playlist.playlistId = id != null ? id : name;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The part of the id before '/' names the screen, e.g. "Podcast_..." of "Podcast_.../list".
            String fragment = playlist.playlistId != null ? playlist.playlistId : "";
            // A null id gives an empty fragment.
            playlist.activityNameFragment = fragment.contains("/") ? fragment.substring(0, fragment.indexOf('/')) : fragment;
            playlist.filesPath = filesPath;
            playlist.titlesPath = titlesPath;
            playlist.descriptionsPath = descriptionsPath;
            playlist.trackTypesPath = trackTypesPath;
            playlist.items.addAll(items);
            // The cursor starts on the first track, or at -1 when the list is empty.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isExpanding() {
            return state == ExpanderState.EXPANDING;
        }

        public boolean isFinished() {
            return state == ExpanderState.FINISHED;
        }
    }
}
