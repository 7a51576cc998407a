/*
 * Record of cache items keyed by track URI, with a size limit. Past the limit the oldest entry is
 * evicted and its downloaded file deleted. Getters return neutral values for unknown keys. Setters
 * go through item, which creates the entry on demand and so can evict another. Every access holds
 * the map's lock; setStatus releases it before calling statusListener. directory is static and
 * shared by all maps, so it must be set before any path is built.
 */
package com.mivorio.dev914653.app1066587;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by track URI, oldest first. Past maxSize items, the oldest is dropped and its
 * cached file deleted. AudioCacheSaver and AudioCacheLoader write and read it as a serialized
 * object; the listener and the callback are not saved.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The shared empty map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The directory that downloaded files are kept in, set by AudioCacheService when it starts.
     */
    static String directory;

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Null after AudioCacheLoader reads a map, until the owner sets them again.
     */
    public transient CacheController.StatusListener statusListener;
    public transient DeleteCallback deleteCallback;
    private final int maxSize;
    /**
     * Insertion order makes the first entry the oldest, which put evicts first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * A maxSize of 0, as in EMPTY, keeps nothing: each new entry is evicted as soon as it is
     * added.
     */
    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file name of its own for each URI: a hash of the URI before the URI's last segment.
     */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, ".../a/song.mp3" gives the hex hashCode, "_", then "song.mp3"; a URI with
        // no path segment gives only the hash and "_".
        return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "");
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() without being added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string, not null.
        return item != null ? item.fileName : "";
    }

    /**
     * The path of the key's file in the cache directory. A key the map does not hold is taken as
     * a file name, as the screens pass an item's fileName.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For example, a key whose item's fileName is "1a_x.mp3" gives directory/1a_x.mp3, and an
        // unknown "foo.mp3" gives directory/foo.mp3.
        return new File(directory, item != null ? item.fileName : key).getAbsolutePath();
    }

    public synchronized CacheItem.DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.DownloadStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs after the lock is released, on the caller's thread.
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.DownloadStatus status) {
        // Two separate locked steps, so a reader can briefly see the new progress with the old
        // status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds the other map's items to this one; where both hold a key, the other's item is kept.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copied under other's lock, so other may change again while this map is filled.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        // Each put may evict this map's oldest entries, and delete their files, once the combined
        // size passes maxSize.
        for (Map.Entry<String, CacheItem> entry : copy.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    /**
     * Callers already hold this map's lock. With maxSize 0 the new item is evicted inside put, so
     * the caller changes an item the map no longer holds.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    /**
     * For example, with maxSize 2 holding a then b, putting c makes the size 3, so a is removed. A
     * key already present keeps its place, because putting it again does not change insertion
     * order.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            CacheItem dropped = entry.getValue();
            // Only cached items with a file name have a file to delete; the callback learns
            // whether the delete succeeded.
            if (dropped.cached && dropped.fileName.length() > 0) {
                String path = new File(directory, dropped.fileName).getAbsolutePath();
                boolean success = new File(path).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleted(entry.getKey(), path, success);
            }
        }
    }

    /**
     * Holds the lock while default serialization writes maxSize and items, so no setter changes
     * them mid-write.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
