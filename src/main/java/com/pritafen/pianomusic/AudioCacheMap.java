/*
 * Per-URI download state lives in a LinkedHashMap kept in access order, so each get counts as a
 * use and the least recently used item comes first. Public methods lock on the map itself.
 * Listeners and the delete callback are read from volatile fields and called outside that lock.
 * write and read turn the map, with its download folder, into JSON and back.
 */
package com.pritafen.pianomusic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem per URI, at most size of them. When a new URI
 * would pass that size, the least recently used one is dropped and its downloaded file deleted.
 * Status changes go to the state listener; the map's own deletions to the delete callback.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** The shared map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where new maps put their downloads; the application sets it at start. */
    static String defaultDirectory = "";

    public volatile CacheObserver.StateListener stateListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * 0 or less means no limit, as for EMPTY.
     */
    private final int size;
    /**
     * Copied when the map is created, so a later change to defaultDirectory only affects new maps;
     * read replaces it with the stored folder.
     */
    private String directory = defaultDirectory;
    /**
     * true selects access order, so get and put move an entry to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each insertion: with size 3, adding a fourth URI drops the item used
            // longest ago and hands its file to FileDeleteTask.
            if (size > 0 && size() > size) {
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    private void deleteFile(final String fromUri, final String path) {
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    // The callback is read when the task reports, so the one set at that time is
                    // told; null tells nobody.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Every setter comes through here, so setting any field starts tracking the URI and may evict
     * another.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** CacheItem.empty() for a URI the map does not track. */
    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** The URI is downloaded to a file that is kept. */
    public synchronized boolean hasFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    public synchronized String getCacheName(String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        // These are two separate locked steps, so another thread may see the new progress before
        // the new status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** Tells the state listener when the status changes. */
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // Called after the lock is released, so the map is not held while the listener runs.
        CacheObserver.StateListener listener = stateListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).pinned = cached;
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /** A file in the cache folder named after the URI's last path segment, e.g. "1a2b3c_episode1.mp3". */
    public synchronized String createFilePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).filePath = path;
    }

    /** The other map's items join this one, replacing this map's items for the same URIs. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copied under the other map's lock and added under this one's, so the two locks are
            // never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll inserts one by one, so a merge can evict this map's least recently used items
            // and delete their files.
            items.putAll(copy);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Written in access order, least recent first, which read restores by inserting in
            // file order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("filePath", item.filePath)
                        .put("status", item.status.name()).put("pinned", item.pinned).put("progress", item.progress));
            }
            out.write(new JSONObject().put("directory", directory).put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** IOException for an unreadable cache file. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // No delete callback here, so files removed by eviction during the read are reported
            // to nobody.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.directory = json.getString("directory");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // When the file has more items than the default size, only the last ones are kept.
                CacheItem item = map.obtain(object.getString("uri"));
                item.filePath = object.getString("filePath");
                // An unknown status name throws IllegalArgumentException. Like a missing key or an
                // empty file, it ends as the IOException below.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.pinned = object.getBoolean("pinned");
                item.progress = object.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file", e);
        }
    }
}
