package com.nordadex.dugem;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the track uri), in least recently used order. The
 * downloaded files live in getDirectory(). The service uses a map on the main thread, while
 * CacheSyncTask, AudioCacheSaver and AudioCacheUpdater reach it from other threads, so every
 * access holds its lock; the callbacks run after the lock is released.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Cache files are Java-serialized. Changing this id makes older files fail in readFrom with an
     * IOException.
     */
    private static final long serialVersionUID = 1L;

    public interface AudioCacheDeleteCallback {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /**
     * Stands for "no map". It is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called when an evicted entry's file has been deleted, or could not be.
     */
    public transient AudioCacheDeleteCallback deleteCallback;

    /**
     * Called after every setStatus and setStatusProgress.
     */
    public transient AudioCache.AudioCacheStatusListener statusCallback;

    /**
     * Number of entries past which the least recently used entry with a saved file is evicted.
     */
    private final int capacity;

    /**
     * In access order: get() moves an entry to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * The callbacks are transient, so they are null on a map returned by readFrom until the reader
     * sets them.
     */
    public AudioCacheMap(int capacity, AudioCacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        final ObjectInputStream stream = new ObjectInputStream(in);
        try {
            // A class that cannot be loaded, or an object of another type, becomes an IOException,
            // so callers handle one exception type.
            return (AudioCacheMap) stream.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    /**
     * Holding the lock keeps the map unchanged while it is serialized. The stream is flushed but
     * not closed, so out stays the caller's to close.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        final ObjectOutputStream stream = new ObjectOutputStream(out);
        stream.writeObject(this);
        stream.flush();
    }

    public String getDirectory() {
        // Computed on each call and not held in a field, so it is never serialized.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.nordadex.dugem/audio_cache").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        // containsKey leaves the access order alone, unlike getItem.
        return items.containsKey(key);
    }

    /**
     * CacheItem.empty() when there is no entry.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Always non-null. get() on an existing key also makes that key the most recently used
        // one.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        // Like every getter built on getItem, this counts as a use for eviction order.
        return getItem(key).state;
    }

    /**
     * True when the entry's file was downloaded and not deleted since.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).saved;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The absolute path of the entry's file, or "" when it has no file name.
     */
    public synchronized String getPath(String key) {
        final String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * A file name for a new download of key: the uri's last path segment, with "-1", "-2", ...
     * before its extension when another entry uses that name or the file already exists.
     */
    public synchronized String nextFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        final int dot = name.lastIndexOf('.');
        // With dot > 0, a name such as ".mp3" is treated as all base, so it becomes ".mp3-1".
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";

        final File directory = new File(getDirectory());
        String fileName = name;
        // Both other entries' names and files already on disk are checked, so an existing file is
        // never picked.
        for (int n = 1; isFileNameTaken(key, fileName) || new File(directory, fileName).exists(); n++) {
            fileName = base + "-" + n + extension;
        }
        return fileName;
    }

    /**
     * Called only from nextFileName, which holds the lock.
     */
    private boolean isFileNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The match ignores case, so names that differ only in case count as taken. The
            // entry's own name is not checked against itself.
            if (!entry.getKey().equals(key) && fileName.equalsIgnoreCase(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName) {
        getOrCreate(key).fileName = fileName;
    }

    public synchronized void setSaved(String key, boolean saved) {
        getOrCreate(key).saved = saved;
    }

    public synchronized void setAvailable(String key, boolean available) {
        getOrCreate(key).available = available;
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.State state) {
        // Only the change is made under the lock. The listener runs after the lock is released, so
        // it can call back into this map.
        synchronized (this) {
            getOrCreate(key).state = state;
        }
        notifyStatusChanged(key, state);
    }

    public void setStatusProgress(String key, int progress, CacheItem.State state) {
        synchronized (this) {
            final CacheItem item = getOrCreate(key);
            item.progress = progress;
            item.state = state;
        }
        notifyStatusChanged(key, state);
    }

    /**
     * Moves the entries of other into this map. They replace entries of the same key here.
     */
    public void transferFrom(AudioCacheMap other) {
        final Map<String, CacheItem> moved;
        // Other's lock is released before this one is taken. The two locks are never held
        // together, so two maps transferring into each other cannot deadlock.
        synchronized (other) {
            moved = new LinkedHashMap<>(other.items);
            other.items.clear();
        }
        synchronized (this) {
            // Same-key entries are replaced. The moved entries go to the end in other's order, so
            // they count as the most recently used.
            items.putAll(moved);
            // null protects no key, so any saved entry, moved ones included, can be evicted.
            evict(null);
        }
    }

    private void notifyStatusChanged(String key, CacheItem.State state) {
        // Read once, so a reset to null between the check and the call does no harm.
        final AudioCache.AudioCacheStatusListener callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // A new entry is unsaved, so it is not evicted here. The map can stay above capacity
            // when no entry is saved.
            evict(key);
        }
        return item;
    }

    /**
     * While there are more entries than capacity, removes the least recently used entry whose file
     * is saved (never keepKey) and deletes its file, reporting to deleteCallback.
     */
    private void evict(String keepKey) {
        // Only saved entries are evicted. When none is left the loop ends, with the map still
        // above capacity.
        while (items.size() > capacity) {
            String evictedKey = null;
            String path = null;
            // Iteration runs from least to most recently used, so the first match is the entry to
            // evict.
            for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, CacheItem> entry = it.next();
                if (entry.getValue().saved && !entry.getKey().equals(keepKey)) {
                    evictedKey = entry.getKey();
                    path = new File(getDirectory(), entry.getValue().fileName).getAbsolutePath();
                    it.remove();
                    break;
                }
            }
            if (evictedKey == null) {
                return;
            }

            final String key = evictedKey;
            final String deletedPath = path;
            // Read under the lock, so the result goes to the callback that was set at eviction
            // time.
            final AudioCacheDeleteCallback callback = deleteCallback;
            // The entry is already gone from the map when the callback reports whether its file
            // was deleted.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                @Override
                public void onDeleteComplete(boolean succeeded) {
                    if (callback != null) {
                        callback.onDeleted(key, deletedPath, succeeded);
                    }
                }

            }).execute(deletedPath);
        }
    }
}
