/*
 * Contract for working with the download cache from bound clients: picking and merging the file
 * the cache is kept in, reading and updating each item's cached flag, progress and status, finding
 * an item's file, and starting, cancelling or deleting downloads.
 */
package com.mivorio.dev914653.app1066587;

import android.app.PendingIntent;

/**
 * What bound clients do with the download cache: its current cache file, its items and their
 * downloads. Keys are the tracks' URIs.
 */
public interface CacheController {

    /**
     * Told of every status set on an item.
     */
    interface StatusListener {
        /**
         * Receives the key together with the status just set on it.
         */
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }

    void setCurrentFile(String fileName);

    void mergeAndDeleteFile(String fileName);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void setItemFlag(String key, boolean cached);

    void setItemProgress(String key, int progress);

    void setItemStatusWithProgress(String key, int progress, CacheItem.DownloadStatus status);

    void setItemStatus(String key, CacheItem.DownloadStatus status);

    String getCacheDirectory();

    boolean deleteCachedFile(String key);

    void cancelDownload(String key);

    boolean download(String key);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
